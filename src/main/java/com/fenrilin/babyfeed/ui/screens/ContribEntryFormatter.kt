/*
 * Formats a map entry as key, space, count and 次, e.g. "A 3次".
 */
package com.fenrilin.babyfeed.ui.screens

private object ContribEntryFormatter : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, Int>) = "${it.key} ${it.value}次"
}
