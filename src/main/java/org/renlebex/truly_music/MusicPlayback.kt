package org.renlebex.truly_music

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.trulysuite.truly_ringtones.DndHold
import io.flutter.plugin.common.MethodChannel
import java.io.File

/** Direct playback for music on MediaPlayer, with equalizer and amplifier.
 *
 *  Notifications can be weakened or silenced on request: audio focus DUCK
 *  lowers our playback while a notification sounds; DND silence holds Do Not
 *  Disturb while music plays, which is opt-in. */
object MusicPlayback {
    /**
     * Null means no Dart listener. Callbacks then hand over to MusicService.follow.
     */
    var channel: MethodChannel? = null
    // Application context for callbacks that have no caller context.
    private var app: Context? = null

    private const val keyBefore = "dndBefore"
    private const val nudgeId = 4

    // DND bookkeeping rides on the shared truly_ringtones helper.
    private val quiet = DndHold("truly_music", keyBefore, nudgeId)

    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    val loaded get() = player != null
    /**
     * MediaPlayer throws IllegalStateException in some states. These reads then report not playing
     * and position 0.
     */
    val isPlaying: Boolean get() = try { player?.isPlaying == true } catch (_: IllegalStateException) { false }
    val positionMs: Long get() = try { (player?.currentPosition ?: 0).toLong() } catch (_: IllegalStateException) { 0L }

    private var equalizer: Equalizer? = null
    private var loudness: LoudnessEnhancer? = null
    private var eqOn = false
    private var amplifyMb = 0          // gain in millibels: 0 = bypass
    private var eqLevels: List<Int> = emptyList()
    private var silenceNotifications = false
    private var duckOnNotifications = true

    private fun audio(ctx: Context) =
        ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Others took the ears: a transient loss with ducking lowers the volume
     *  (if ducking is on), any other loss pauses. */
    private val focusChanged = AudioManager.OnAudioFocusChangeListener { change ->
        val p = player ?: return@OnAudioFocusChangeListener
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Read on each event, so a changed toggle applies to the next duck without asking
                // for focus again.
                // Quarter volume on both channels. AUDIOFOCUS_GAIN restores it to 1f.
                val gain = if (duckOnNotifications) 0.25f else 1f
                p.setVolume(gain, gain)
            }
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (p.isPlaying) {
                    p.pause(); app?.let { silence(it, false) }
                    // Tell the listening surface; without one, let the
                    // service follow the new state.
                    val ch = channel
                    if (ch != null) ch.invokeMethod("paused", mapOf("focus" to true))
                    else app?.let { MusicService.follow(it) }
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> p.setVolume(1f, 1f)
        }
    }

    fun play(ctx: Context, path: String?, uri: String?,
             result: MethodChannel.Result) {
        // Frees the previous player and its effects first, so only one session is ever live.
        release()
        app = ctx.applicationContext
        val p = MediaPlayer()
        try {
            p.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            // A readable path wins. Otherwise the URI is used, and with neither the throw below
            // releases p.
            if (path != null && File(path).canRead()) p.setDataSource(path)
            else if (uri != null) p.setDataSource(ctx.applicationContext, Uri.parse(uri))
            else throw IllegalArgumentException("nothing to play")
            // End of track: Dart handles it if listening, otherwise the
            // service follows. DND is released a little later unless playback
            // has resumed by then.
            p.setOnCompletionListener { main.post {
                // Posted to the main thread, where the channel is invoked.
                val ch = channel
                if (ch != null) ch.invokeMethod("completed", null)
                else MusicService.follow(ctx.applicationContext)
                val c = ctx.applicationContext
                // If a new track or a resume starts within 2000 ms, DND stays held. isPlaying
                // reads whichever player is current then.
                main.postDelayed({ if (!isPlaying) silence(c, false) }, 2000)
            } }
            // An error releases DND and is reported to Dart if listening,
            // otherwise the service follows. Returning true marks it handled.
            p.setOnErrorListener { _, what, extra ->
                main.post {
                    silence(ctx.applicationContext, false)
                    val ch = channel
                    if (ch != null) ch.invokeMethod("error",
                        mapOf("what" to what, "extra" to extra))
                    else MusicService.follow(ctx.applicationContext)
                }
                // Returning true also keeps MediaPlayer from calling the completion listener after
                // an error.
                true
            }
            // Synchronous: blocks until ready and throws on a source that cannot be played.
            p.prepare()
            // Assigned before effects(), which returns early while player is null.
            player = p
            effects()
            if (!askFocus(ctx.applicationContext)) {
                // Another app holds the ears: report loaded but not playing.
                silence(app!!, false)
                result.success(mapOf("duration" to p.duration, "playing" to false))
                return
            }
            p.start()
            silence(app!!, true)
            result.success(mapOf("duration" to p.duration, "playing" to true))
        } catch (e: Exception) {
            // When prepare fails, p was never stored in player, so it is released directly.
            p.release()
            player = null
            silence(app!!, false)
            result.error("music", e.message ?: e.javaClass.simpleName, null)
        }
    }

    fun pause(ctx: Context) {
        if (player?.isPlaying == true) player?.pause()
        silence(ctx.applicationContext, false)
        // Focus is kept while paused.
    }

    fun resume(ctx: Context) {
        val p = player ?: return
        app = ctx.applicationContext
        // Without focus the player stays paused and DND is not held.
        if (!askFocus(ctx.applicationContext)) return
        p.start()
        silence(ctx.applicationContext, true)
    }

    fun stop(ctx: Context) {
        release()
        // Focus is dropped only here. Pause keeps it.
        dropFocus(ctx.applicationContext)
        silence(ctx.applicationContext, false)
    }

    fun seek(ms: Int) {
        player?.seekTo(ms)
    }

    fun state(): Map<String, Any> = player?.let {
        try {
            mapOf("playing" to it.isPlaying,
                "position" to it.currentPosition,
                "duration" to it.duration)
        } catch (_: IllegalStateException) {
            mapOf("playing" to false, "position" to 0, "duration" to 0)
        }
    } ?: mapOf("playing" to false, "position" to 0, "duration" to 0)

    private fun release() {
        // Effects are bound to the player's session, so they are freed before it. Release failures
        // are ignored.
        try { equalizer?.release() } catch (_: Exception) {}
        try { loudness?.release() } catch (_: Exception) {}
        equalizer = null; loudness = null
        player?.release()
        player = null
    }

    // ---- Equalizer / amplifier.

    // Runs `read` on an Equalizer bound to a throwaway player, or returns
    // `fallback` when that fails.
    private fun <T> withSpareEqualizer(read: (Equalizer) -> T, fallback: T): T {
        val tmp = MediaPlayer()
        return try {
            // The effect is released before the throwaway player it is bound to.
            val e = Equalizer(0, tmp.audioSessionId); try { read(e) } finally { e.release() }
        } catch (_: Exception) { fallback } finally { tmp.release() }
    }

    fun bands(): Map<String, Any> {
        equalizer?.let { eq -> return describe(eq) }
        // With nothing loaded, a spare equalizer answers. If none can be made, "available" is
        // false.
        return withSpareEqualizer({ describe(it) }, mapOf("available" to false))
    }
    private fun describe(eq: Equalizer) = try {
        val range = eq.bandLevelRange
        mapOf("available" to true,
            "min" to range[0].toInt(), "max" to range[1].toInt(),
            "bands" to (0 until eq.numberOfBands).map { eq.getCenterFreq(it.toShort()) / 1000 },
            "presets" to (0 until eq.numberOfPresets).map { eq.getPresetName(it.toShort()) })
    } catch (_: Exception) { mapOf("available" to false) }

    /** Band levels (millibels) of a system preset. */
    fun preset(index: Int): List<Int> = withSpareEqualizer({ e ->
        e.usePreset(index.toShort())
        (0 until e.numberOfBands).map { e.getBandLevel(it.toShort()).toInt() }
    }, emptyList())

    fun setEqualizer(on: Boolean, levels: List<Int>) {
        eqOn = on; eqLevels = levels; effects()
    }

    fun setAmplify(mb: Int) {
        // Negative input clamps to 0, which disables the enhancer. 2000 mB is +20 dB.
        amplifyMb = mb.coerceIn(0, 2000)  // ≤ +20 dB
        effects()
    }

    private fun effects() {
        val p = player ?: return
        try {
            // Created once per player. Levels and the enabled state are reapplied on every call.
            val eq = equalizer ?: Equalizer(0, p.audioSessionId).also { equalizer = it }
            // Levels past the device's band count are ignored. Bands without a level keep their
            // current value.
            if (eqOn) eqLevels.forEachIndexed { band, mb ->
                if (band < eq.numberOfBands) eq.setBandLevel(band.toShort(), mb.toShort())
            }
            // When off, the stored levels are left unwritten and only the effect is disabled.
            eq.enabled = eqOn
        } catch (_: Exception) {}
        try {
            val lv = loudness ?: LoudnessEnhancer(p.audioSessionId).also { loudness = it }
            lv.setTargetGain(amplifyMb)
            lv.enabled = amplifyMb > 0
        } catch (_: Exception) {}
    }

    /** Applies the notification toggles. While playing, focus is requested
     *  again and a changed DND setting takes effect at once. */
    fun setNotifications(ctx: Context, duck: Boolean, silence: Boolean) {
        duckOnNotifications = duck                 // read per event in focusChanged
        val was = silenceNotifications
        silenceNotifications = silence
        val app = ctx.applicationContext
        val p = player
        if (p != null && p.isPlaying) {
            // Dropping the cached request makes askFocus build a fresh one. Before O, the legacy
            // request is simply repeated.
            focus?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audio(app).abandonAudioFocusRequest(it)
            }; focus = null
            askFocus(app)
            // DND changes only when the setting itself flipped.
            if (silence != was) silence(app, silence)
        }
    }

    fun hasDndAccess(ctx: Context): Boolean =
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager).isNotificationPolicyAccessGranted

    // Holds DND while playing with silencing on; otherwise restores a held one.
    private fun silence(ctx: Context, playing: Boolean) {
        // A hold needs both playing and silencing on. Every other call gives back a held DND.
        if (playing && silenceNotifications) {
            quiet.hold(ctx)
            return
        }
        if (quiet.holding(ctx)) quiet.restore(ctx)
    }

    /** With nothing loaded, restores DND if a hold remains, or if only our own
     *  DND mode is set and access is granted. */
    fun tidy(ctx: Context) {
        // Never touches DND while a player exists, even a paused one.
        if (loaded) return
        val c = ctx.applicationContext
        if (quiet.holding(c)
                || (DndHold.ownModeOnly(c) && hasDndAccess(c)))
            quiet.restore(c)
    }

    private fun askFocus(ctx: Context): Boolean {
        val am = ctx.getSystemService(
            Context.AUDIO_SERVICE) as AudioManager
        // Focus changes are delivered on the main thread.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The cached request is reused, so dropFocus abandons the same object that was
            // granted.
            val req = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusChanged, main)
                .build()
            focus = req
            am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } else {
            // Pre-O has no request objects: use the legacy call.
            @Suppress("DEPRECATION")
            am.requestAudioFocus(focusChanged,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
    }

    private fun dropFocus(ctx: Context) {
        val am = ctx.getSystemService(
            Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus?.let { am.abandonAudioFocusRequest(it) }
            focus = null
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(focusChanged)
        }
    }
}
