/*
 * Checks the notices provider that other suite apps write to, and the notices channel that merges
 * providers across the suite. The provider trims text, refuses blank text, accepts only dismissed
 * = 1 and keeps the newest 50. The channel's open merges this app's notices with another app's
 * provider registered under "<package>.trulynotices", oldest first. dismiss removes one notice
 * once.
 */
package org.renlebex.truly_notices

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.host.Host
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val host = Host()
    private val notices = Uri.parse("content://org.renlebex.truly_music.trulynotices/notices")

    /**
     * A notice row with its text, the sending app and, only when given, its time.
     */
    private fun notice(text: String, at: Long? = null) = ContentValues().apply {
        put("text", text); put("from_app", "com.trulysuite.sms"); at?.let { put("at", it) }
    }

    /**
     * Reads column 2 of each row, the text column, and only the notices the provider still lists.
     */
    private fun texts() = host.app.contentResolver.query(notices, null, null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) it.getString(2) else null }.toList()
    }

    @Test
    fun otherAppsInsertQueryAndDismissThroughTheProvider() {
        val kept = host.notice(notice("  Missed call  "))!!
        // Text of only spaces is refused, so the insert gives no URI.
        assertNull(host.notice(notice("   ")))
        val gone = host.notice(notice("Gone"))!!
        assertEquals(listOf("Missed call", "Gone"), texts())
        val resolver = host.app.contentResolver
        // dismissed = 2 updates no row, and only 1 is accepted.
        assertEquals(0, resolver.update(kept, ContentValues().apply { put("dismissed", 2) }, null, null))
        assertEquals(1, resolver.update(gone, ContentValues().apply { put("dismissed", 1) }, null, null))
        assertEquals(listOf("Missed call"), texts())
        // With "Missed call" and 55 more, 56 notices are listed. Only the newest 50 remain, n5 to
        // n54, so "Missed call" and n0 to n4 are dropped.
        repeat(55) { host.notice(notice("n$it")) }
        assertEquals((5 until 55).map { "n$it" }, texts())
    }

    /** Another suite app's notices, as its provider answers them. */
    class SmsNotices : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "at", "text", "from_app")).apply { addRow(arrayOf<Any>(7L, 1000L, "New message", "")) }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun openMergesTheSuitesNoticesByTimeAndDismissRemovesOne() {
        // Registered under another suite app's authority so open finds it next to this app's own
        // provider.
        Robolectric.setupContentProvider(SmsNotices::class.java, "com.trulysuite.sms.trulynotices")
        val id = host.notice(notice("Missed call", 2000))!!.lastPathSegment!!.toLong()
        val mine = mapOf("app" to "org.renlebex.truly_music", "id" to id, "at" to 2000L, "text" to "Missed call", "fromApp" to "com.trulysuite.sms")
        val theirs = mapOf("app" to "com.trulysuite.sms", "id" to 7L, "at" to 1000L, "text" to "New message", "fromApp" to "")
        // The merge is ordered by time: theirs at 1000 comes before mine at 2000. Each entry
        // carries its provider's app and renames from_app to fromApp.
        assertEquals(listOf(theirs, mine), host.call("trulysuite/notices", "open"))
        val dismiss = mapOf("app" to "org.renlebex.truly_music", "id" to id)
        assertEquals(true, host.call("trulysuite/notices", "dismiss", dismiss))
        assertEquals(listOf(theirs), host.call("trulysuite/notices", "open"))
        // The notice is already dismissed, so a second dismiss replies false.
        assertEquals(false, host.call("trulysuite/notices", "dismiss", dismiss))
    }
}
