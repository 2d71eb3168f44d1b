package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine
import org.renlebex.truly_music.TrulyMusicPlugin
import org.renlebex.truly_notices.TrulyNoticesPlugin

/** Adds the app's plug-ins to its engine, as Flutter's generated registrant does. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(engine: FlutterEngine) {
        engine.plugins.add(TrulyMusicPlugin())
        engine.plugins.add(TrulyNoticesPlugin())
    }
}
