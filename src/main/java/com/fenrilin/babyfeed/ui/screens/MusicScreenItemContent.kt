/*
 * Draws one row of a lazy music list from a track list and several observed states. Each call
 * takes the track at the given index and checks it against the disliked set in settings. It then
 * lays out the title column, a playback indicator and a trailing text button. The State values are
 * read inside the composable, so the row recomposes when data, playingId or isPlaying changes.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.AppData
import com.fenrilin.babyfeed.data.MusicTrack

internal class MusicScreenItemContent(
    private val items: List<MusicTrack>,
    private val data: State<AppData>,
    private val app: BabyFeedApp,
    private val playingId: State<String?>,
    private val isPlaying: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val t = items[index]
        // This is recomputed on each composition from current settings. It turns off the row
        // click, dims the title, adds the skipped label, and is passed to the button handler and
        // its label.
        val disliked = data.value.settings.dislikedTrackIds.contains(t.id)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !disliked,
                    onClick = musicClickHandler(app, t)
                )
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight 1f the title column takes the leftover width, so the indicator and
            // button stay at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = t.title,
                    color = if (disliked) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold
                )
                if (disliked) {
                    Text(text = "已跳过", style = MaterialTheme.typography.labelSmall)
                }
            }
            // Only the row whose id equals playingId shows an indicator, and a null playingId
            // matches none. If playingId is "a" and isPlaying is false, row "a" shows the play
            // icon.
            if (playingId.value == t.id) {
                if (isPlaying.value) {
                    Text(
                        text = "播放中",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // The button stays clickable even for disliked tracks, unlike the row.
            TextButton(onClick = musicButtonHandler(disliked, app, t)) {
                MusicButtonLabel(disliked)
            }
        }
    }
}
