/*
 * Checks the life of the engine the screen runs on. It is cached under "truly_music", carries both
 * plug-ins and survives a rotation. It is dropped and destroyed when the screen closes. While a
 * piece is loaded, a restart keeps the same engine, and playback goes on.
 */
package org.renlebex.truly_music

import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.host.Host
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = Host()

    @Test
    fun startsOnCachedEngineWithBothPluginsAndDropsItWithTheScreen() {
        host.start()
        val engine = host.engine
        // With nothing loaded, state is all zeros and not playing.
        assertEquals(mapOf("playing" to false, "position" to 0, "duration" to 0), host.music("state"))
        assertEquals(emptyList<Any>(), host.call("trulysuite/notices", "open"))
        // A configuration change keeps the engine, and the plug-ins answer from the new screen.
        host.rotate()
        assertSame(engine, host.engine)
        assertEquals(false, host.music("allowed"))
        // Closing removes the engine from the cache and destroys it.
        host.close()
        assertNull(FlutterEngineCache.getInstance()["truly_music"])
        assertTrue(engine.destroyed)
    }

    @Test
    fun theEngineStaysWhileAPieceIsLoaded() {
        host.music("play", mapOf("path" to File("example/song.wav").absolutePath))
        val engine = host.engine
        // Because a piece is loaded, the restart reuses the cached engine instead of building a
        // new one.
        host.restart()
        assertSame(engine, host.engine)
        assertFalse(engine.destroyed)
        assertEquals(true, (host.music("state") as Map<*, *>)["playing"])
    }
}
