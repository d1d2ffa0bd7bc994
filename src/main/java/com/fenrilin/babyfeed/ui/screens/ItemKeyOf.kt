package com.fenrilin.babyfeed.ui.screens

/** Returns the [key] of the item in [items] at a given index. */
internal class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; an index outside it throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
