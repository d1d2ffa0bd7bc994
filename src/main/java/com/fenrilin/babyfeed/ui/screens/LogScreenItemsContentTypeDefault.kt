package com.fenrilin.babyfeed.ui.screens

// default content type for log list items: none
internal val LOGSCREEN_ITEMS_CONTENT_TYPE_DEFAULT: (Any?) -> Any? = { null }
