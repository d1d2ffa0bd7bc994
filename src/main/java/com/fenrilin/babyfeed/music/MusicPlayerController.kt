package com.fenrilin.babyfeed.music

import android.content.Context
import android.media.MediaPlayer
import com.fenrilin.babyfeed.data.MusicTrack
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Plays one bundled track at a time from the app's assets. */
class MusicPlayerController(private val context: Context) {
    private var player: MediaPlayer? = null

    private val _playingId = MutableStateFlow<String?>(null)
    val playingId: StateFlow<String?> = _playingId.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** The current track pauses or resumes; another track stops it and starts playing. */
    fun toggle(track: MusicTrack) {
        val current = player
        if (current != null && _playingId.value == track.id) {
            if (current.isPlaying) current.pause() else current.start()
            _isPlaying.value = current.isPlaying
            return
        }
        current?.release()
        player = null
        val next = MediaPlayer()
        context.assets.openFd(track.assetFile).use { next.setDataSource(it) }
        next.setOnCompletionListener { _isPlaying.value = false }
        next.prepare()
        next.start()
        player = next
        _playingId.value = track.id
        _isPlaying.value = true
    }
}
