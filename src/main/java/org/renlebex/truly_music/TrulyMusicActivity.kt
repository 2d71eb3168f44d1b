package org.renlebex.truly_music

import android.content.Context

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

/**
 * Hosts Flutter on an engine kept in [FlutterEngineCache], so the engine can
 * outlive this screen while a piece is loaded.
 */
open class TrulyMusicActivity : FlutterActivity() {
    companion object {
        // The engine's key in the cache.
        private const val ENGINE = "truly_music"
    }

    override fun provideFlutterEngine(context: Context): FlutterEngine {
        // Because the engine lives in the cache, it is kept across activity instances.
        val cache = FlutterEngineCache.getInstance()
        // Reuse the cached engine, or create and cache one.
        return cache[ENGINE] ?: FlutterEngine(context.applicationContext)
            .also { cache.put(ENGINE, it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The engine survives configuration changes and stays while a piece is
        // loaded; otherwise it is destroyed along with the screen.
        if (!isChangingConfigurations && !MusicPlayback.loaded) {
            // Removed from the cache before being destroyed, so the cache never hands out a
            // destroyed engine.
            val cache = FlutterEngineCache.getInstance()
            cache[ENGINE]?.let {
                cache.remove(ENGINE)
                it.destroy()
            }
        }
    }
}
