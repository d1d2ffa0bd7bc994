package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.MusicCatalog
import com.fenrilin.babyfeed.data.MusicTrack

@Composable
fun MusicScreen(app: BabyFeedApp) {
    val tracks = MusicCatalog.tracks
    val row = MusicScreenItemContent(
        tracks,
        app.repository.data.collectAsState(),
        app,
        app.musicPlayer.playingId.collectAsState(),
        app.musicPlayer.isPlaying.collectAsState(),
    )
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("音乐", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("点按播放，再点暂停；不喜欢的曲子会跳过。", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn(Modifier.weight(1f)) {
            items(tracks.size, key = { tracks[it].id }) { index -> with(row) { Item(index) } }
        }
    }
}

internal fun musicClickHandler(app: BabyFeedApp, t: MusicTrack): () -> Unit = { app.musicPlayer.toggle(t) }

internal fun musicButtonHandler(disliked: Boolean, app: BabyFeedApp, t: MusicTrack): () -> Unit =
    { app.repository.setTrackDisliked(t.id, !disliked) }

@Composable
internal fun MusicButtonLabel(disliked: Boolean) {
    Text(if (disliked) "恢复" else "不喜欢")
}
