package com.fenrilin.babyfeed.ui

import android.media.MediaPlayer
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.MainActivity
import com.fenrilin.babyfeed.data.MusicCatalog
import com.fenrilin.babyfeed.data.MusicTrack
import com.fenrilin.babyfeed.music.MusicPlayerController
import com.fenrilin.babyfeed.ui.screens.MusicScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = BabyFeedApp.getInstance()
    private val tracks = MusicCatalog.tracks

    /** The controller's setDataSource(afd) is keyed like DataSource.toDataSource(afd): offset and length. */
    @Before
    fun registerTracksAndShowScreen() {
        tracks.forEach { t ->
            app.assets.openFd(t.assetFile).use {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(3000, 0))
            }
        }
        rule.activity.setContent { BabyFeedTheme { MusicScreen(app) } }
    }

    private fun row(t: MusicTrack) = rule.onNodeWithText(t.title)
    private fun button(t: MusicTrack, label: String) = rule.onNode(hasText(label) and hasAnyAncestor(hasText(t.title)))
    private fun player() = MusicPlayerController::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(app.musicPlayer) as MediaPlayer

    @Test
    fun catalogTracksHaveUniqueIdsTitlesAndOpenableAssets() {
        assertTrue(tracks.isNotEmpty())
        assertTrue(tracks.all { it.id.isNotBlank() && it.title.isNotBlank() })
        assertEquals(tracks.size, tracks.map { it.id }.toSet().size)
        assertEquals(tracks.size, tracks.map { it.title }.toSet().size)
        tracks.forEach { t -> app.assets.openFd(t.assetFile).use { assertTrue(t.assetFile, it.length > 0) } }
    }

    @Test
    fun tapPlaysTapAgainPausesAnotherStopsTheFirst() {
        val (a, b) = tracks
        row(a).performClick()
        rule.onNodeWithText("播放中").assert(hasText(a.title))
        assertTrue(app.musicPlayer.isPlaying.value)
        val first = player()

        row(a).performClick()
        rule.onNodeWithText("播放中").assertDoesNotExist()
        assertFalse(app.musicPlayer.isPlaying.value)
        row(a).performClick()
        rule.onNodeWithText("播放中").assert(hasText(a.title))

        row(b).performClick()
        rule.onNodeWithText("播放中").assert(hasText(b.title))
        assertEquals(b.id, app.musicPlayer.playingId.value)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(player().isPlaying)
    }

    @Test
    fun dislikeSkipsTheRowAndRestoreUndoesIt() {
        val t = tracks[0]
        button(t, "不喜欢").performClick()
        row(t).assert(hasText("已跳过"))
        assertTrue(t.id in app.repository.data.value.settings.dislikedTrackIds)
        row(t).performClick()
        rule.onNodeWithText("播放中").assertDoesNotExist()
        assertNull(app.musicPlayer.playingId.value)

        button(t, "恢复").performClick()
        row(t).assert(hasText("已跳过").not())
        row(t).performClick()
        rule.onNodeWithText("播放中").assert(hasText(t.title))
    }
}
