/*
 * Exposes the Notices store to other apps as a content provider. query lists the notices not yet
 * dismissed, and insert adds one and returns its id in a new uri. Both update with dismissed = 1
 * and delete mark a notice dismissed rather than removing it.
 */
package org.renlebex.truly_notices

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class TrulyNoticesProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri) = "vnd.android.cursor.dir/vnd.trulysuite.notice"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // TrulyNoticesPlugin reads these columns by index, so their order must not change.
        val cursor = MatrixCursor(arrayOf("_id", "at", "text", "from_app"))
        val context = context ?: return cursor
        for (notice in Notices.open(context)) {
            cursor.addRow(arrayOf(notice.optLong("id"), notice.optLong("at"), notice.optString("text"), notice.optString("from_app")))
        }
        return cursor
    }

    // A notice needs only its text: missing app becomes empty,
    // missing time becomes now
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val context = context ?: return null
        val text = values?.getAsString("text")?.trim().orEmpty()
        // Text is trimmed first, so whitespace-only text is rejected with a null uri.
        if (text.isEmpty()) return null
        val fromApp = values?.getAsString("from_app") ?: ""
        val at = values?.getAsLong("at") ?: System.currentTimeMillis()
        val id = Notices.add(context, text, fromApp, at)
        // The id comes from Notices.add, e.g. millis 1700000000000 with 3 notices stored gives
        // 17000000000003.
        return Uri.withAppendedPath(uri, id.toString())
    }

    // Only dismissed = 1 is accepted as an update
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // A uri without a numeric last segment, such as the bare notices uri, changes nothing.
        val id = uri.lastPathSegment?.toLongOrNull() ?: return 0
        val dismissed = values?.getAsInteger("dismissed") == 1
        if (!dismissed) return 0
        val context = context ?: return 0
        return if (Notices.dismiss(context, id)) 1 else 0
    }

    /**
     * Delete needs no values and, like update, only flags the notice; it stays stored until newer
     * notices push it out of the kept 50.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return 0
        val context = context ?: return 0
        return if (Notices.dismiss(context, id)) 1 else 0
    }
}
