// Stand-in for Flutter's ActivityAware and ActivityPluginBinding: the binding holds the listeners
// that plug-ins add, and the host hands them the activity's results and new intents.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val results = mutableListOf<PluginRegistry.ActivityResultListener>()
    private val permissions = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()
    private val intents = mutableListOf<PluginRegistry.NewIntentListener>()

    fun addActivityResultListener(l: PluginRegistry.ActivityResultListener) { results += l }
    fun removeActivityResultListener(l: PluginRegistry.ActivityResultListener) { results -= l }
    fun addRequestPermissionsResultListener(l: PluginRegistry.RequestPermissionsResultListener) { permissions += l }
    fun removeRequestPermissionsResultListener(l: PluginRegistry.RequestPermissionsResultListener) { permissions -= l }
    fun addOnNewIntentListener(l: PluginRegistry.NewIntentListener) { intents += l }
    fun removeOnNewIntentListener(l: PluginRegistry.NewIntentListener) { intents -= l }

    // The host's part: each listener is asked in turn until one takes it.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        results.toList().any { it.onActivityResult(requestCode, resultCode, data) }
    fun onRequestPermissionsResult(requestCode: Int, names: Array<out String>, grants: IntArray) =
        permissions.toList().any { it.onRequestPermissionsResult(requestCode, names, grants) }
    fun onNewIntent(intent: Intent) = intents.toList().any { it.onNewIntent(intent) }
}
