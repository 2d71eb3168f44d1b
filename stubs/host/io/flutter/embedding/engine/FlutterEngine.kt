// Stand-in for Flutter's FlutterEngine (the host program): it holds the messenger that Dart talks
// through and the plug-ins added to it, attaches them to an activity and detaches them on destroy.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger)
    val plugins = Plugins()

    /** The activity the plug-ins are attached to, as their binding. */
    var activity: ActivityPluginBinding? = null
        private set
    private var changingConfigurations = false

    inner class Plugins {
        private val added = LinkedHashMap<Class<*>, FlutterPlugin>()
        val all get() = added.values.toList()

        /** Adds a plug-in once, attaching it to this engine and to the current activity. */
        fun add(plugin: FlutterPlugin) {
            if (plugin.javaClass in added) return
            added[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
            activity?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun removeAll() {
            for (plugin in all) plugin.onDetachedFromEngine(binding)
            added.clear()
        }
    }

    fun attachToActivity(activity: Activity) {
        val bound = ActivityPluginBinding(activity).also { this.activity = it }
        for (plugin in plugins.all.filterIsInstance<ActivityAware>()) {
            if (changingConfigurations) plugin.onReattachedToActivityForConfigChanges(bound)
            else plugin.onAttachedToActivity(bound)
        }
        changingConfigurations = false
    }

    fun detachFromActivity(forConfigChanges: Boolean) {
        activity ?: return
        for (plugin in plugins.all.filterIsInstance<ActivityAware>()) {
            if (forConfigChanges) plugin.onDetachedFromActivityForConfigChanges()
            else plugin.onDetachedFromActivity()
        }
        activity = null
        changingConfigurations = forConfigChanges
    }

    var destroyed = false
        private set

    fun destroy() {
        detachFromActivity(false)
        plugins.removeAll()
        destroyed = true
    }
}
