// Plays, under Robolectric, the parts that on a device the system, the user and Dart play around the
// app: it opens TrulyMusicActivity, calls the channels as Dart does and hears what the platform
// sends back, answers permission and delete requests, runs the services the app started, taps the
// now-playing buttons and lets time pass. Shared by the tests and the example.
package org.renlebex.host

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import org.renlebex.truly_music.MusicChannel
import org.renlebex.truly_music.MusicOpenings
import org.renlebex.truly_music.MusicPlayback
import org.renlebex.truly_music.MusicService
import org.renlebex.truly_music.TrulyMusicActivity
import org.renlebex.truly_notices.TrulyNoticesPlugin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class DartError(val code: String, message: String?) : Exception("$code: $message")

/** A reply that Dart awaits. */
class Reply : MethodChannel.Result {
    var value: Result<Any?>? = null
    override fun success(result: Any?) { value = Result.success(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        value = Result.failure(DartError(errorCode, errorMessage))
    }
    override fun notImplemented() { value = Result.failure(DartError("notImplemented", null)) }
}

class Host {
    val app = RuntimeEnvironment.getApplication()!!
    private val looper = shadowOf(Looper.getMainLooper())
    var screen: ActivityController<TrulyMusicActivity>? = null
        private set
    private var service: ServiceController<MusicService>? = null
    val activity: TrulyMusicActivity get() = screen!!.get()
    val engine: FlutterEngine get() = FlutterEngineCache.getInstance()["truly_music"]!!
    val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    /** What the platform side sent to Dart, as "channel method arguments". */
    val sent = mutableListOf<String>()
    var onSent: (String) -> Unit = {}

    init {
        // What an earlier run left in this process's statics.
        FlutterEngineCache.getInstance().clear()
        MusicOpenings.taken = false
        MusicChannel.current = null
        MusicPlayback.stop(app)
        MusicPlayback.setNotifications(app, true, false)
        MusicPlayback.setEqualizer(false, emptyList())
        MusicPlayback.setAmplify(0)
        MediaFiles.install()
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    fun start(intent: Intent? = null) {
        screen = Robolectric.buildActivity(TrulyMusicActivity::class.java, intent).setup()
        engine.binaryMessenger.toDart = { channel, method, args ->
            "$channel $method $args".also { sent += it; onSent(it) }
        }
    }

    /** The screen is closed (as when the user leaves it). */
    fun close() { screen?.pause()?.stop()?.destroy(); screen = null }

    /** Dart calls a method; the reply comes later (see await). */
    fun send(channel: String, method: String, args: Any? = null): Reply {
        if (screen == null) start()
        return Reply().also { engine.binaryMessenger.send(channel, method, args, it) }
    }

    /** Lets the main thread run until the reply has come, as Dart's await. */
    fun await(reply: Reply, ms: Long = 10_000): Any? {
        val until = System.currentTimeMillis() + ms
        // What the platform posted runs first, as it would before Dart's next call.
        looper.idle()
        while (reply.value == null && System.currentTimeMillis() < until) {
            Thread.sleep(2)
            looper.idle()
        }
        return (reply.value ?: throw DartError("timeout", "no reply")).getOrThrow()
    }

    fun call(channel: String, method: String, args: Any? = null) = await(send(channel, method, args))

    fun music(method: String, args: Any? = null) = call("trulysuite/music", method, args)

    /** Time passes on the main thread. */
    fun pass(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    /** The system's media scanner adds a file; answers its content uri. */
    fun media(kind: String, row: ContentValues): Uri =
        app.contentResolver.insert(Uri.parse("content://media/external/$kind/media"), row)!!

    /** The screen turns: the activity is made anew, as on a rotation. */
    fun rotate() { screen = screen!!.recreate() }

    /** The user answers the pending permission request, made by [asked] (before a rotation). */
    fun answerPermissions(grant: Boolean, asked: Activity = activity) {
        val request = shadowOf(asked).lastRequestedPermission
        val names = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // As the system hands it back: a result for the activity's permission request.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { answer })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            request.requestCode, Activity.RESULT_OK, data)
    }

    /** The user answers the system's delete request, made by [asked]; accepted, the items are gone. */
    fun answerDelete(accept: Boolean, asked: Activity = activity) {
        val request = shadowOf(asked).lastIntentSenderRequest
        if (accept) {
            val items = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent.clipData!!
            for (i in 0 until items.itemCount) app.contentResolver.delete(items.getItemAt(i).uri, null, null)
        }
        shadowOf(activity).internalCallDispatchActivityResult(null, request.requestCode, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Another app opens a file with the running app. */
    fun view(uri: String, mime: String) {
        screen!!.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), mime))
    }

    /** The system runs the services the app started or stopped. */
    fun runServices() {
        val shadow = shadowOf(app)
        while (true) deliver(shadow.nextStartedService ?: break)
        // A stop the app asked for ends the running service.
        if (generateSequence { shadow.nextStoppedService }.count() > 0) { service?.destroy(); service = null }
    }

    private fun deliver(intent: Intent) {
        val running = service ?: Robolectric.buildService(MusicService::class.java, intent).create()
        service = running
        running.get().onStartCommand(intent, 0, 1)
    }

    /** The now-playing notification, if one is shown. */
    fun nowPlaying() = shadowOf(notifications).allNotifications.firstOrNull { it.channelId == "music" }

    /** The MediaSession the system's controls reach, and the playback state it holds. */
    fun session() = ReflectionHelpers.getStaticField<MediaSession?>(MusicService::class.java, "session")
    fun sessionControls() = ReflectionHelpers.getField<MediaSession.Callback>(ReflectionHelpers.getField(session(), "mCallback"), "mCallback")
    fun sessionState() = session()?.let { ReflectionHelpers.getField<PlaybackState?>(it, "mPlaybackState") }

    /** The user taps the now-playing button for an action (previous, toggle, next), or swipes it away (stop). */
    fun tap(action: String) {
        val shown = nowPlaying()!!
        val intents = (shown.actions.map { it.actionIntent } + shown.deleteIntent).map { shadowOf(it).savedIntent }
        deliver(intents.first { it.getStringExtra("action") == action })
        runServices()
    }

    /** Grants or revokes Do Not Disturb access. */
    fun dndAccess(on: Boolean) = shadowOf(notifications).setNotificationPolicyAccessGranted(on)

    /** Another app inserts a notice into this app's provider. */
    fun notice(values: ContentValues): Uri? =
        app.contentResolver.insert(TrulyNoticesPlugin.uriOf(app.packageName), values)

    /** The screen is closed and opened again. */
    fun restart() { close(); start() }
}
