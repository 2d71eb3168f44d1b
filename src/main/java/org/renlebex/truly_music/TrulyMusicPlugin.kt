package org.renlebex.truly_music

import android.content.Intent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry

/**
 * Connects the music channel, runtime permissions and incoming openings to
 * the engine and the activity it is attached to.
 */
class TrulyMusicPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener, PluginRegistry.NewIntentListener {
    private var binding: ActivityPluginBinding? = null
    private var permissions: Permissions? = null
    private var openings: MusicOpenings? = null
    private var messenger: BinaryMessenger? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        // Without a messenger, attach registers the listeners but sets up no channel.
        messenger = engine.binaryMessenger
        // This also runs when a cached engine is first attached.
        MusicPlayback.tidy(engine.applicationContext) // retire anything an earlier run left behind
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        messenger = null
        // The static channel and openings flag are reset so nothing sends to, or counts on, a
        // detached engine.
        MusicPlayback.channel = null
        MusicOpenings.taken = false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = attach(binding)
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = attach(binding)
    override fun onDetachedFromActivityForConfigChanges() = detach()
    override fun onDetachedFromActivity() {
        detach()
        // Finally detached: no request is answered and no opening arrives any more.
        permissions = null
        openings?.dispose()
        openings = null
    }

    private fun attach(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
        binding.addOnNewIntentListener(this)
        val messenger = messenger ?: return
        // Each activity attach makes a new Permissions tied to that activity, and the channel asks
        // for permissions through it. A request still open over a rotation keeps its callback.
        val px = Permissions(binding.activity).also { it.pending = permissions?.pending; this.permissions = it }
        MusicChannel(binding.activity) { wanted, then -> px.withPermissions(wanted, then) }
            .register(messenger)
        // The previous watch is disposed before a new one begins.
        openings?.dispose()
        openings = MusicOpenings(binding.activity, messenger)
    }

    private fun detach() {
        // openings and permissions are kept across a rotation; the next attach replaces them.
        binding?.removeActivityResultListener(this)
        binding?.removeRequestPermissionsResultListener(this)
        binding?.removeOnNewIntentListener(this)
        binding = null
    }

    override fun onNewIntent(intent: Intent): Boolean =
        openings?.onNewIntent(intent) ?: false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        MusicDeletes.onActivityResult(requestCode, resultCode)

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean = this.permissions?.onResult(requestCode) ?: false
}
