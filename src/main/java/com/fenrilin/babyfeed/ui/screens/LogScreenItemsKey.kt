package com.fenrilin.babyfeed.ui.screens

// maps a list index to the key of the item at that index
internal fun <T> logScreenItemsKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
