package com.fenrilin.babyfeed.ui.screens

// maps a list index to the content type of the item at that index
internal fun <T> logScreenItemsContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
