/*
 * Checks the library listing and deletion. Songs come from the media store only with
 * READ_MEDIA_AUDIO, and videos join only with READ_MEDIA_VIDEO. Deleting by content URI waits for
 * the user's answer, while deleting by path removes the file directly.
 */
package org.renlebex.truly_music

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.host.Host
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val host = Host()

    /**
     * A media row with a title, a file path under /music and a 1000 ms duration, plus extra
     * integer columns such as is_ringtone.
     */
    private fun row(title: String, vararg flags: Pair<String, Int>) = ContentValues().apply {
        put("title", title); put("_data", "/music/$title.mp3"); put("duration", 1000)
        flags.forEach { (k, v) -> put(k, v) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun songs() = host.music("songs") as List<Map<String, Any?>>

    @Test
    fun songsAreSortedByTitleWithSoundsFlaggedThenVideos() {
        host.media("audio", row("beta"))
        host.media("audio", row("Alpha"))
        host.media("audio", row("chime", "is_ringtone" to 1))
        val video = host.media("video", row("clip"))
        // Without the audio permission the list is expected to be empty rather than an error.
        assertEquals(emptyList<Any>(), songs())
        shadowOf(host.app).grantPermissions(READ_MEDIA_AUDIO)
        // The rows were inserted as beta, Alpha, chime but come back ordered by title. The
        // is_ringtone row is the one marked as a sound.
        assertEquals(listOf("Alpha" to false, "beta" to false, "chime" to true), songs().map { it["title"] to it["sound"] })
        shadowOf(host.app).grantPermissions(READ_MEDIA_VIDEO)
        val last = songs().last()
        // The video comes last. Its id is "v" plus its media-store row id, and its uri is the
        // row's content URI.
        assertEquals(listOf("v${video.lastPathSegment}", "clip", true, video.toString()),
            listOf(last["id"], last["title"], last["video"], last["uri"]))
    }

    @Test
    fun deleteByUriFollowsTheUsersAnswerAndByPathDeletesTheFile() {
        shadowOf(host.app).grantPermissions(READ_MEDIA_AUDIO)
        val uri = host.media("audio", row("gone")).toString()
        // The reply stays open until the delete dialog is answered. A decline replies false and
        // leaves the row in the list.
        val declined = host.send("trulysuite/music", "delete", mapOf("uri" to uri))
        host.answerDelete(false)
        assertEquals(false, host.await(declined))
        assertEquals(listOf("gone"), songs().map { it["title"] })
        val accepted = host.send("trulysuite/music", "delete", mapOf("uri" to uri))
        host.answerDelete(true)
        assertEquals(true, host.await(accepted))
        assertEquals(emptyList<Any>(), songs())

        val file = File.createTempFile("song", ".mp3")
        assertEquals(true, host.music("delete", mapOf("path" to file.path)))
        assertEquals(false, File(file.path).exists())
        // A second delete of the same path replies false because the file is already gone.
        assertEquals(false, host.music("delete", mapOf("path" to file.path)))
    }
}
