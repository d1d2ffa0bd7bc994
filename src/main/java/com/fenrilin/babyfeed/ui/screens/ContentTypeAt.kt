/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.fenrilin.babyfeed.ui.screens

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
