/*
 * Checks playback of the example song through the music channel. This covers play, pause, resume,
 * seek and completion, pausing on lost audio focus, the equalizer and loudness effects, and the
 * now-playing notification with its media session and buttons. Effect state is read from
 * MusicPlayback's static fields by reflection. The notification is checked after host.runServices.
 */
package org.renlebex.truly_music

import android.media.AudioManager
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.host.DartError
import org.renlebex.host.Host
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val host = Host()
    private val song = mapOf("path" to File("example/song.wav").absolutePath)

    @Suppress("UNCHECKED_CAST")
    private fun state() = host.music("state") as Map<String, Any>

    @Test
    fun playPauseResumeSeekAndCompletion() {
        // The example song is expected to be 2000 ms long and to start playing at once.
        assertEquals(mapOf("duration" to 2000, "playing" to true), host.music("play", song))
        host.music("pause")
        assertEquals(false, state()["playing"])
        host.music("resume")
        host.music("seek", mapOf("ms" to 1500))
        assertEquals(true to 1500, state()["playing"] to state()["position"])
        // After seeking to 1500, 600 more ms reaches 2100, past the 2000 ms end. A single
        // completed message with null arguments follows.
        host.pass(600)
        assertEquals(listOf("trulysuite/music completed null"), host.sent)
        // A play with neither path nor uri is expected to fail with the DartError code "music".
        try { host.music("play", emptyMap<String, Any>()); throw AssertionError("played nothing") }
        catch (e: DartError) { assertEquals("music", e.code) }
    }

    @Test
    fun losingAudioFocusPausesAndTellsDart() {
        host.music("play", song)
        val audio = host.app.getSystemService(AudioManager::class.java)
        // The focus listener from the last focus request is called with a permanent loss, as the
        // platform would call it.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(false, state()["playing"])
        assertEquals(listOf("trulysuite/music paused {focus=true}"), host.sent)
    }

    @Test
    fun equalizerAndAmplifierActOnThePlayingPiece() {
        // Before anything plays, bands is expected to report availability with five zero bands, a
        // 0 to 0 range and no presets.
        assertEquals(mapOf("available" to true, "min" to 0, "max" to 0, "bands" to List(5) { 0 }, "presets" to emptyList<String>()),
            host.music("bands"))
        host.music("play", song)
        host.music("equalizer", mapOf("on" to true, "levels" to listOf(100, -200, 300)))
        // The effects are private static fields, so reflection reads them. They exist here because
        // a piece is playing.
        val eq = ReflectionHelpers.getStaticField<Equalizer>(MusicPlayback::class.java, "equalizer")
        assertEquals(listOf<Short>(100, -200, 300), (0..2).map { eq.getBandLevel(it.toShort()) })
        assertTrue(eq.enabled)
        host.music("amplify", mapOf("mb" to 5000))
        val loudness = ReflectionHelpers.getStaticField<LoudnessEnhancer>(MusicPlayback::class.java, "loudness")
        // 5000 millibels is expected to come out as a gain of 2000, and a negative amount as 0
        // with the effect switched off.
        assertEquals(2000f, loudness.targetGain)
        host.music("amplify", mapOf("mb" to -5))
        assertEquals(0f to false, loudness.targetGain to loudness.enabled)
    }

    @Test
    fun nowPlayingShowsTheNotificationAndItsButtonsDriveThePlayer() {
        host.music("play", song)
        // The art bytes for the same song are handed to nowPlaying as they are.
        val art = host.music("art", song + ("size" to 64))
        host.music("nowPlaying", mapOf("title" to "Red Song", "artist" to "The Example", "duration" to 2000, "playing" to true, "art" to art))
        // The notification and session are checked only after the host runs the pending services.
        host.runServices()
        val shown = host.nowPlaying()!!
        assertEquals("Red Song" to "The Example", shown.extras.getString("android.title") to shown.extras.getString("android.text"))
        // While playing, the middle button is Pause. After the toggle below, it reads Play.
        assertEquals(listOf("Previous", "Pause", "Next"), shown.actions.map { it.title })
        assertTrue(host.session()!!.isActive)

        host.tap("next")
        assertEquals("trulysuite/music command {action=next}", host.sent.last())
        // From here on the checks read MusicPlayback's own state rather than host.sent.
        MusicPlayback.channel = null
        // onPlay on a piece already playing is expected to leave it playing, not toggle it.
        host.sessionControls().onPlay() // already playing: stays so
        assertEquals(true, MusicPlayback.isPlaying)
        host.tap("toggle")
        assertEquals(false, MusicPlayback.isPlaying)
        assertEquals("Play", host.nowPlaying()!!.actions[1].title)
        host.tap("stop")
        // stop unloads the piece and takes the notification down.
        assertEquals(false, MusicPlayback.loaded)
        assertNull(host.nowPlaying())
    }

    @Test
    fun clearNowPlayingTakesTheNotificationDown() {
        host.music("nowPlaying", mapOf("title" to "Red Song", "playing" to false))
        // Services are run after each call so both the showing and the clearing take effect.
        host.runServices()
        host.music("clearNowPlaying")
        host.runServices()
        assertNull(host.nowPlaying())
    }
}
