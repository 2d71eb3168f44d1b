package org.renlebex.truly_music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder

/**
 * Shows the music that is playing outside the app: a media-playback
 * notification with Previous, Play/Pause and Next, and a [MediaSession] that
 * lets system controls (lock screen, Bluetooth, car head units) drive the
 * player. Both are drawn from the details held below, which [nowPlaying] and
 * [follow] keep in step with [MusicPlayback].
 */
class MusicService : Service() {
    companion object {
        private const val CHANNEL_ID = "music"
        private const val NOTIFICATION_ID = 6611
        private const val ACTION = "org.renlebex.truly_music.ACTION"
        private const val EXTRA_ACTION = "action"

        /**
         * Held in the companion so one session outlives each service instance and every caller
         * shares the same session token.
         */
        private var session: MediaSession? = null

        // What the notification and the session currently show.
        private var title: String = ""
        private var artist: String = ""
        private var art: Bitmap? = null
        private var durationMs: Long = 0
        private var positionMs: Long = 0
        private var playing: Boolean = false

        /**
         * Takes the notification down: marks playback stopped, deactivates the
         * session, cancels the notification and stops the service.
         */
        fun clear(context: Context) {
            // Only the playing flag changes; title, artist, art and times stay as they were until
            // the next nowPlaying.
            playing = false
            val app = context.applicationContext
            // Deactivated, not released, so sessionFor hands back this same session when something
            // plays again.
            session?.isActive = false
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            manager.cancel(NOTIFICATION_ID)
            // Stopping the service runs onDestroy, which tidies only if MusicPlayback is not
            // playing.
            app.stopService(Intent(app, MusicService::class.java))
        }

        /**
         * Records what is playing and shows it. Art arrives as encoded image
         * bytes; bytes that fail to decode count as no art. The service is
         * started in the foreground while playing; if it cannot be started at
         * all, the notification is posted directly.
         */
        fun nowPlaying(
            context: Context,
            title: String,
            artist: String,
            durationMs: Long,
            positionMs: Long,
            playing: Boolean,
            art: ByteArray? = null,
        ) {
            val bitmap = art?.let {
                // decodeByteArray gives null for bytes it cannot read; the catch turns a thrown
                // failure into null as well.
                try { BitmapFactory.decodeByteArray(it, 0, it.size) } catch (e: Exception) { null }
            }
            // The fields are set before the service starts because onStartCommand shows whatever
            // they hold then.
            this.art = bitmap
            this.title = title
            this.artist = artist
            this.durationMs = durationMs
            this.positionMs = positionMs
            this.playing = playing
            val app = context.applicationContext
            val intent = Intent(app, MusicService::class.java)
            try {
                // The foreground start is used only while playing, since show then calls
                // startForeground straight away; while paused a plain start is enough.
                if (playing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startForegroundService(intent)
                } else {
                    app.startService(intent)
                }
            } catch (e: Exception) {
                // If the system refuses the start, the notification is still posted, just without
                // a foreground service.
                show(app, null)
            }
        }

        /**
         * Carries out a control's action. With a channel attached, the action
         * is handed to Dart; otherwise it is performed on the player here, or
         * the notification is taken down when nothing is loaded.
         */
        internal fun send(context: Context, action: String, args: Map<String, Any> = emptyMap()) {
            val channel = MusicPlayback.channel
            if (channel != null) {
                // Dart gets the action plus any extra arguments, such as "ms" for seek; the shown
                // state is not refreshed here.
                channel.invokeMethod("command", mapOf("action" to action) + args)
                return
            }
            val app = context.applicationContext
            // With nothing loaded, every control, play included, takes the notification down.
            if (!MusicPlayback.loaded) {
                clear(app)
                return
            }
            when (action) {
                "toggle" -> if (MusicPlayback.isPlaying) MusicPlayback.pause(app)
                    else MusicPlayback.resume(app)
                "stop" -> {
                    // Stop then clear, and return so follow does not show the notification again.
                    MusicPlayback.stop(app)
                    clear(app)
                    return
                }
                "previous" -> MusicPlayback.seek(0)
                "seek" -> MusicPlayback.seek((args["ms"] as? Number)?.toInt() ?: 0)
            }
            // After acting on the player locally, the notification and session are brought up to
            // date.
            follow(app)
        }

        /**
         * Brings the shown state in line with the player, or takes the
         * notification down when nothing is loaded.
         */
        internal fun follow(context: Context) {
            val app = context.applicationContext
            if (!MusicPlayback.loaded) {
                clear(app)
                return
            }
            // Only the playing flag and position come from the player; title, artist, art and
            // duration keep their last nowPlaying values.
            playing = MusicPlayback.isPlaying
            positionMs = MusicPlayback.positionMs
            val intent = Intent(app, MusicService::class.java)
            try {
                if (playing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startForegroundService(intent)
                } else {
                    app.startService(intent)
                }
            } catch (e: Exception) {
                show(app, null)
            }
        }

        /**
         * The one session through which the system's controls drive the player;
         * its callbacks go through [send]. Created on first use.
         */
        private fun sessionFor(context: Context): MediaSession {
            // clear only deactivates, so the existing session is reused and its token stays the
            // same.
            session?.let { return it }
            val app = context.applicationContext
            return MediaSession(app, "TrulyMusic").also { created ->
                created.setCallback(object : MediaSession.Callback() {
                    // Play and pause both send toggle, which flips the current state, so each sends
                    // it only when the player is not already in the state asked for.
                    override fun onPlay() { if (!MusicPlayback.isPlaying) send(app, "toggle") }
                    override fun onPause() { if (MusicPlayback.isPlaying) send(app, "toggle") }
                    override fun onSkipToNext() = send(app, "next")
                    override fun onSkipToPrevious() = send(app, "previous")
                    override fun onStop() = send(app, "stop")
                    // pos arrives as a Long; send reads "ms" as any Number.
                    override fun onSeekTo(pos: Long) = send(app, "seek", mapOf("ms" to pos))
                })
                session = created
            }
        }

        /**
         * Notification channels exist only from Android O on; below that the builder takes no
         * channel.
         */
        private fun channel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            // An existing channel is left as it is, so edits to the name or importance here do not
            // reach devices that already have it.
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            NotificationChannel(
                CHANNEL_ID,
                "Music playing",
                // LOW: the notification makes no sound of its own.
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "The song playing in Truly Suite Music, with its controls"
                setShowBadge(false)
                manager.createNotificationChannel(this)
            }
        }

        private fun icon(context: Context, id: Int): Icon =
            Icon.createWithResource(context, id)

        /**
         * code is the request code. PendingIntents that differ only in extras count as the same,
         * so each button needs its own code (1 to 4) or FLAG_UPDATE_CURRENT would overwrite one
         * button's action with another's.
         */
        private fun button(context: Context, action: String, code: Int): PendingIntent =
            PendingIntent.getService(
                context,
                code,
                Intent(context, MusicService::class.java)
                    .setAction(ACTION)
                    .putExtra(EXTRA_ACTION, action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        /**
         * Publishes the held details to the session and the notification.
         * With a [service], the notification is shown through it in the
         * foreground; without one, it is posted directly.
         */
        private fun show(context: Context, service: Service?) {
            channel(context)
            val session = sessionFor(context)
            session.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                    .build(),
            )
            // Seek is listed so system controls show a scrubber; onSeekTo then sends "seek".
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                            PlaybackState.ACTION_STOP or
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                            PlaybackState.ACTION_SKIP_TO_NEXT or
                            PlaybackState.ACTION_SEEK_TO,
                    )
                    .setState(
                        if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                        positionMs,
                        // A paused session reports no advancing position.
                        if (playing) 1f else 0f,
                    )
                    .build(),
            )
            // Reactivated on every show, which undoes a deactivation left by clear.
            session.isActive = true

            // If the package has no launch activity, an intent limited to this package is used
            // instead.
            val open = PendingIntent.getActivity(
                context,
                0,
                (context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent().setPackage(context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }).setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(art)
                .setContentTitle(title)
                .setContentText(artist)
                .setContentIntent(open)
                // Swiping the notification away stops playback.
                .setDeleteIntent(button(context, "stop", 4))
                .setOngoing(playing)
                .setShowWhen(false)
                // The title may show on the lock screen.
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(Notification.Action.Builder(
                    icon(context, android.R.drawable.ic_media_previous), "Previous",
                    button(context, "previous", 1),
                ).build())
                .addAction(Notification.Action.Builder(
                    icon(
                        context,
                        if (playing) android.R.drawable.ic_media_pause
                        else android.R.drawable.ic_media_play,
                    ),
                    if (playing) "Pause" else "Play",
                    button(context, "toggle", 2),
                ).build())
                .addAction(Notification.Action.Builder(
                    icon(context, android.R.drawable.ic_media_next), "Next",
                    button(context, "next", 3),
                ).build())
                .setStyle(
                    Notification.MediaStyle()
                        .setMediaSession(session.sessionToken)
                        .setShowActionsInCompactView(0, 1, 2),
                )
                .build()

            if (service != null) {
                // From Android Q on, the foreground start gives the media-playback service type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    service.startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                    )
                } else {
                    service.startForeground(NOTIFICATION_ID, notification)
                }
                // When paused, leave the foreground but keep the notification,
                // so it can be dismissed.
                if (!playing) service.stopForeground(STOP_FOREGROUND_DETACH)
            } else {
                // Posted without a foreground service; setOngoing(playing) lets a paused
                // notification be swiped away.
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                manager.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Retire anything an earlier run left behind.
        MusicPlayback.tidy(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Taps on the notification buttons and its delete intent arrive with ACTION.
        if (intent?.action == ACTION) {
            // Show first, then carry out the button's action.
            show(this, this)
            val action = intent.getStringExtra(EXTRA_ACTION)
            // A tap with no action extra counts as toggle.
            send(this, action ?: "toggle")
        } else {
            show(this, this)
        }
        // Not restarted after being killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Leftovers are tidied only while nothing is playing.
        session?.isActive = false
        if (!MusicPlayback.isPlaying) MusicPlayback.tidy(this)
        super.onDestroy()
    }
}
