package org.renlebex.truly_music

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Audio handed to us by another app: Intent.ACTION_VIEW on an audio/video/ogg
 * payload. Dart asks once ("take") for an opening that arrived before it was
 * listening (the launch intent), and receives later ones as "opened", e.g.
 * from onNewIntent() while the app is already running.
 *
 * `taken` is not per-activity state but process-wide: once Dart has taken an
 * opening, later Activities in the same process push their launch opening
 * directly.
 */
class MusicOpenings(private val activity: Activity, messenger: BinaryMessenger) {

    private val channel = MethodChannel(messenger, "trulysuite/music_open")
    /**
     * Read from the launch intent at construction. It is handed to Dart once, either by "take" or
     * pushed from init.
     */
    private var pending: Map<String, String?>? = describe(activity.intent)

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "take" -> {
                    // Set before replying, so MusicOpenings built later in this process push their
                    // launch opening instead of waiting for "take".
                    taken = true
                    result.success(pending)
                    // Cleared after the reply, so a second "take" returns null rather than the
                    // same opening again.
                    pending = null
                }
                else -> result.notImplemented()
            }
        }
        // Dart has already taken its opening in this process: push this one now.
        pending?.takeIf { taken }?.also {
            // Cleared before pushing, so a later "take" cannot deliver the same opening twice.
            pending = null
            channel.invokeMethod("opened", it)
        }
    }

    /** A new VIEW intent while the app is alive. Returns true when the intent
     *  was an audio opening and has been pushed out. */
    fun onNewIntent(intent: Intent): Boolean {
        val opening = describe(intent) ?: return false
        channel.invokeMethod("opened", opening)
        return true
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    /**
     * Audio this app can handle, as the URI, its display name and MIME type;
     * null for anything else. An unknown MIME type is accepted.
     */
    private fun describe(intent: Intent?): Map<String, String?>? {
        if (intent == null || intent.action != Intent.ACTION_VIEW) return null
        // A relaunch from recents carries the old intent again, so it would reopen the same file.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return null
        val uri = intent.data ?: return null
        // The intent may carry no type, so the resolver is asked. A null result still passes the
        // filter below.
        val mime = intent.type ?: activity.contentResolver.getType(uri)
        if (mime != null && !mime.startsWith("audio/") &&
            !mime.startsWith("video/") &&   // mp4/ogv audio
            mime !in OTHER_TYPES) return null
        return mapOf("uri" to uri.toString(), "name" to nameOf(uri), "mime" to mime)
    }

    private fun nameOf(uri: Uri): String? {
        // A file URI has no provider row to query, so its last path segment is used as the name.
        if (uri.scheme == "file") return uri.lastPathSegment
        return try {
            activity.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use {
                // A null cursor, an empty cursor or a thrown exception all fall back to the last
                // path segment.
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment
        } catch (_: Exception) {
            uri.lastPathSegment
        }
    }

    companion object {
        /** Process-scoped, on purpose — see the class doc. */
        var taken = false

        // Container MIME types that carry audio without an audio/ prefix.
        val OTHER_TYPES = setOf(
            "application/ogg", "application/x-ogg", "application/x-matroska"
        )
    }
}
