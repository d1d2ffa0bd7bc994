/*
 * Serializable feed kinds with display labels.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
enum class FeedType {
    formula, breast;

    /**
     * Any constant other than formula gets the breast label.
     */
    val label: String
        get() = if (this == formula) "配方奶" else "母乳"
}
