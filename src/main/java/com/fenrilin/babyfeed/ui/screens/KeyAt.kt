/*
 * Adapts a per-item key function into a key lookup by list index.
 */
package com.fenrilin.babyfeed.ui.screens

private class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
