/*
 * Turns a per-track content-type lambda into an index lookup over a fixed track list.
 */
package com.fenrilin.babyfeed.ui.screens

import com.fenrilin.babyfeed.data.MusicTrack

private class MusicScreenContentType(
    private val contentType: (MusicTrack) -> Any?,
    private val items: List<MusicTrack>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
