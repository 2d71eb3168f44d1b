/*
 * Bridges a Flutter method channel to notice providers across the suite apps. An "open" call reads
 * the provider of every listed app plus this app's own, merges the rows and returns them oldest
 * first. A "dismiss" call marks one notice in one app's provider. Both run on a single background
 * thread, so calls are handled one at a time in arrival order, and each reply is posted back to
 * the main thread.
 */
package org.renlebex.truly_notices

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class TrulyNoticesPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper()) // results are delivered on the main thread

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "trulysuite/notices").also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "open" -> io.execute {
                        val all = open(context)
                        main.post { result.success(all) }
                    }
                    "dismiss" -> {
                        // Missing arguments fall back to an empty app name and id 0. The call
                        // still goes to the provider, and any exception it raises makes dismiss
                        // answer false.
                        val app = call.argument<String>("app") ?: ""
                        val id = call.argument<Number>("id")?.toLong() ?: 0L
                        io.execute {
                            val done = dismiss(context, app, id)
                            main.post { result.success(done) }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler first stops new calls from reaching the executor before it is shut
        // down.
        channel?.setMethodCallHandler(null)
        channel = null
        io.shutdown() // calls already queued still finish
    }

    private fun open(context: Context): List<Map<String, Any>> {
        val notices = mutableListOf<Map<String, Any>>()
        // distinct keeps this app from being queried twice when its own package is also in APPS.
        for (app in (APPS + context.packageName).distinct()) {
            try {
                // Columns are read by position, so they must stay in the order
                // TrulyNoticesProvider builds them: id, at, text, from_app.
                context.contentResolver.query(uriOf(app), null, null, null, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        notices += mapOf(
                            "app" to app,
                            "id" to cursor.getLong(0),
                            "at" to cursor.getLong(1),
                            "text" to cursor.getString(2),
                            "fromApp" to cursor.getString(3),
                        )
                    }
                }
            } catch (e: Exception) {
                // Missing provider or no access is skipped without a log
                if (e !is SecurityException && e !is IllegalArgumentException) {
                    Log.w(TAG, "$app: $e")
                }
            }
        }
        // Rows from all apps are merged by time ascending; sortedBy is stable, so equal times keep
        // app order.
        return notices.sortedBy { it["at"] as Long }
    }

    private fun dismiss(context: Context, app: String, id: Long): Boolean {
        return try {
            val values = ContentValues().apply { put("dismissed", 1) }
            val rows = context.contentResolver.update(
                Uri.withAppendedPath(uriOf(app), id.toString()),
                values, null, null,
            )
            // With TrulyNoticesProvider this is 1 only when a notice with that id was not yet
            // dismissed, so repeating a dismiss answers false.
            rows > 0
        } catch (e: Exception) {
            Log.w(TAG, "dismiss $app: $e")
            false
        }
    }

    companion object {
        private const val TAG = "TrulyNotices"

        // Suite apps whose notice providers are read
        val APPS = listOf(
            "com.trulysuite.sms",
            "com.trulysuite.spamblocker", "com.trulysuite.hub", "com.trulysuite.phone",
            "com.trulysuite.camera", "com.trulysuite.mediaplayer", "com.trulysuite.homescreen",
            "org.renlebex.android",
        )

        /**
         * Each app's authority is its package plus ".trulynotices"; dismiss appends the notice id
         * as the last path segment, e.g. .../notices/42.
         */
        fun uriOf(app: String): Uri = Uri.parse("content://$app.trulynotices/notices")
    }
}
