// Stand-in for Android's media provider (authority "media"), which Robolectric lacks: an in-memory
// SQLite store of audio and video rows with the columns the app reads, and the system's delete
// request (MediaStore.createDeleteRequest). The items go only when the user accepts that request,
// which is the host's part (Host.answerDelete).
package org.renlebex.host

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    companion object {
        private var open: SQLiteDatabase? = null
    }

    override fun onCreate(): Boolean {
        // One store at a time: the one before is closed.
        open?.close()
        db = SQLiteDatabase.create(null).also { open = it }
        val common = "_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, duration INTEGER, " +
            "date_added INTEGER, _data TEXT"
        db.execSQL("CREATE TABLE audio ($common, album_id INTEGER DEFAULT 0, track INTEGER DEFAULT 0, " +
            "is_music INTEGER DEFAULT 1, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, " +
            "is_ringtone INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, is_audiobook INTEGER DEFAULT 0, " +
            "is_recording INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE video ($common)")
        return true
    }

    // content://media/external/audio/media[/id] and .../video/media[/id]
    private fun table(uri: Uri) = uri.pathSegments[1]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?) =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        db.delete(table(uri), "_id = ?", arrayOf(uri.lastPathSegment))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    /** The system's delete request: a PendingIntent for the confirmation, carrying the items. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val items = extras?.getParcelable("clip_data", ClipData::class.java)
        val confirm = Intent("org.renlebex.host.DELETE_REQUEST").apply { clipData = items }
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, confirm,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
    }
}
