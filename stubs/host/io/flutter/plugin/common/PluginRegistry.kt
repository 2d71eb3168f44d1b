// Stand-in for Flutter's PluginRegistry listeners, which the host calls with the activity's results
// and new intents.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }

    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
