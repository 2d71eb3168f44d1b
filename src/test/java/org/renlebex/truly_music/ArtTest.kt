/*
 * Checks that art returns the file's embedded picture as PNG bytes scaled to fit the requested
 * size, and null when the file has none.
 */
package org.renlebex.truly_music

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.host.Host
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArtTest {
    @Test
    fun artIsTheEmbeddedPictureScaledToFitOrNull() {
        val host = Host()
        val bytes = host.music("art", mapOf("path" to File("example/song.wav").absolutePath, "size" to 64)) as ByteArray
        // The scale is 64 / max(200, 120) = 0.32, giving 200 × 0.32 = 64 and 120 × 0.32 = 38.4,
        // truncated to 38.
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The file's picture is 200 x 120.
        assertEquals(64 to 38, picture.width to picture.height)
        assertNull(host.music("art", mapOf("path" to File("example/plain.wav").absolutePath, "size" to 64)))
    }
}
