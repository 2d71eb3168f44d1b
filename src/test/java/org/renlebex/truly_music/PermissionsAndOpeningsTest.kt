/*
 * Checks the permission prompt, replies that outlive a rotation, and how audio and video opened
 * from other apps reach Dart. A prompt or delete dialog is answered on the activity that showed
 * it, and the reply to Dart still arrives after a rotation. A view intent present at start is held
 * until Dart takes it. Later intents are pushed as "opened" messages instead.
 */
package org.renlebex.truly_music

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.host.Host
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsAndOpeningsTest {
    private val host = Host()

    @Test
    fun askRequestsTheLibraryAndRepliesWithTheUsersAnswer() {
        assertEquals(false, host.music("allowed"))
        val denied = host.send("trulysuite/music", "ask")
        // ask requests the audio and then the video permission in one prompt.
        assertEquals(listOf(READ_MEDIA_AUDIO, READ_MEDIA_VIDEO), shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        host.answerPermissions(false)
        assertEquals(false, host.await(denied))
        val granted = host.send("trulysuite/music", "ask")
        host.answerPermissions(true)
        assertEquals(true, host.await(granted))
        // After the grant, allowed reports true without asking again.
        assertEquals(true, host.music("allowed"))
    }

    @Test
    fun aPromptOrDeleteDialogOpenOverARotationStillAnswersDart() {
        val asked = host.send("trulysuite/music", "ask")
        val before = host.activity
        host.rotate()
        // The answer goes to the activity from before the rotation, not the one rotate created.
        host.answerPermissions(true, before)
        assertEquals(true, host.await(asked))
        // The media row has only a title, which is enough for a content URI to delete.
        val uri = host.media("audio", ContentValues().apply { put("title", "Red Song") }).toString()
        val deleted = host.send("trulysuite/music", "delete", mapOf("uri" to uri))
        val deleting = host.activity
        host.rotate()
        host.answerDelete(true, deleting)
        assertEquals(true, host.await(deleted))
    }

    @Test
    fun viewIntentsForAudioReachDartOnce() {
        host.start(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Music/first.mp3"), "audio/mpeg"))
        assertEquals(mapOf("uri" to "file:///sdcard/Music/first.mp3", "name" to "first.mp3", "mime" to "audio/mpeg"),
            host.call("trulysuite/music_open", "take"))
        // A taken opening is consumed, so the second take returns null.
        assertNull(host.call("trulysuite/music_open", "take"))
        // The text file produces no message. The Matroska file arrives once, as an "opened" push,
        // since the screen is already running.
        host.view("file:///sdcard/Music/notes.txt", "text/plain")
        host.view("file:///sdcard/Movies/second.mkv", "application/x-matroska")
        assertEquals(listOf("trulysuite/music_open opened {uri=file:///sdcard/Movies/second.mkv, name=second.mkv, mime=application/x-matroska}"),
            host.sent)
    }
}
