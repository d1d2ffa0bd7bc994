package com.fenrilin.babyfeed.ui.screens

/**
 * Returns null for every item, so items share no distinguishing content type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
