package com.fenrilin.babyfeed.ui.screens

/**
 * Default content type for `LazyListScope.items`: returns null for every item, so items share no
 * distinguishing content type.
 */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item reports the same null type, so no two items differ by content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
