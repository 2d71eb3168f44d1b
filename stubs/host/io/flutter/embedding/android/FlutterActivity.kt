// Stand-in for Flutter's FlutterActivity (the host program's screen): it takes its engine from
// provideFlutterEngine (or makes its own), has the app's plug-ins registered on it, attaches them
// to itself, and hands them the activity's results, permission answers and new intents. It draws
// nothing: Dart's part is played by whoever talks to the engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set
    private var ownEngine = false

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    /** Registers the app's plug-ins, through the registrant Flutter generates for the app. */
    open fun configureFlutterEngine(engine: FlutterEngine) {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java).invoke(null, engine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = provideFlutterEngine(this) ?: FlutterEngine(this).also { ownEngine = true }
        configureFlutterEngine(flutterEngine)
        flutterEngine.attachToActivity(this)
    }

    override fun onDestroy() {
        flutterEngine.detachFromActivity(isChangingConfigurations)
        if (ownEngine) flutterEngine.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine.activity?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        flutterEngine.activity?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        flutterEngine.activity?.onNewIntent(intent)
    }
}
