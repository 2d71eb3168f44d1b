package org.renlebex.truly_music

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Method channel for the music library and playback. Songs and videos come from MediaStore, and
 * each entry carries the file *path* (`MediaStore.DATA`) alongside its content URI.
 *
 * Cover art is resolved separately on demand (the "art" call) rather than inside [songs].
 */
class MusicChannel(
  private val activity: Activity,
  private val withPermissions: (Array<String>, () -> Unit) -> Unit,
) {
  /**
   * One worker thread, so MediaStore scans and cover-art reads run one at a time in the order they
   * were requested.
   */
  private val io = java.util.concurrent.Executors.newSingleThreadExecutor()
  private val main = android.os.Handler(android.os.Looper.getMainLooper())
  /**
   * Holds the only awaited delete reply. handleResult answers it when the dialog with DELETE_CODE
   * closes.
   */
  private var pendingDelete: MethodChannel.Result? = null
  /**
   * Set only on the API 29 recoverable path, so that handleResult knows it must retry the delete
   * itself.
   */
  private var pendingUri: Uri? = null

  companion object {
    /// Request code of the system delete dialogs.
    const val DELETE_CODE = 7421

    /// The channel most recently registered; delete results are routed to it.
    var current: MusicChannel? = null
  }

  private val permission: String
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

  /// Videos take their own permission on API 33+; when it's withheld the library simply
  /// carries no video entries, rather than being denied the audio library wholesale.
  private val videosAllowed: Boolean
    get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED

  private val allowed: Boolean
    get() = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

  fun register(messenger: BinaryMessenger) {
    // The latest registration wins, and delete results from the activity are routed here. A delete
    // dialog still open over a rotation hands its reply on, and the replaced channel's worker stops.
    current?.let { pendingDelete = it.pendingDelete; pendingUri = it.pendingUri; it.io.shutdown() }
    current = this
    val channel = MethodChannel(messenger, "trulysuite/music")
    MusicPlayback.channel = channel
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "allowed" -> result.success(allowed)
        "ask" -> {
          // Audio is the gate; videos ride along when granted and degrade to an empty set when not.
          val wanted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(permission, Manifest.permission.READ_MEDIA_VIDEO)
          else
            arrayOf(permission)
          // Below API 33 videosAllowed is always true, so only the audio grant decides whether a
          // dialog is shown.
          if (allowed && videosAllowed) result.success(true)
          else withPermissions(wanted) { result.success(allowed) }
        }
        // The MediaStore scan runs off the platform thread so a large library never stalls the UI.
        "songs" -> if (!allowed) result.success(emptyList<Map<String, Any?>>()) else io.execute {
          // Videos are listed after the songs, as rows of the same shape.
          val entries = try { Result.success(songs() + videos()) } catch (e: Exception) { Result.failure(e) }
          // Replies go back through the main looper because Flutter expects channel results on the
          // platform thread.
          main.post {
            entries.fold(
              onSuccess = { result.success(it) },
              onFailure = { result.error("music", it.message ?: it.javaClass.simpleName, null) }
            )
          }
        }
        "art" -> {
          val path = call.argument<String>("path")
          val uri = call.argument<String>("uri")
          // The size defaults to 256 when the caller sends none.
          val size = call.argument<Int>("size") ?: 256
          io.execute {
            // A failure while reading cover art yields null, the same reply as no art, rather than
            // a channel error.
            val bytes = try { MusicArt.read(activity, path, uri, size) } catch (_: Exception) { null }
            main.post { result.success(bytes) }
          }
        }
        "delete" -> deleteSong(call.argument("uri"), call.argument("path"), result)
        "play" -> MusicPlayback.play(activity, call.argument("path"), call.argument("uri"), result)
        "pause" -> { MusicPlayback.pause(activity); result.success(null) }
        "resume" -> { MusicPlayback.resume(activity); result.success(null) }
        "seek" -> { MusicPlayback.seek(call.argument("ms") ?: 0); result.success(null) }
        "stop" -> { MusicPlayback.stop(activity); result.success(null) }
        "nowPlaying" -> { MusicService.nowPlaying(activity, call.argument("title") ?: "", call.argument("artist") ?: "", (call.argument<Number>("duration") ?: 0).toLong(), (call.argument<Number>("position") ?: 0).toLong(), call.argument<Boolean>("playing") == true, call.argument("art")); result.success(null) }
        "clearNowPlaying" -> { MusicService.clear(activity); result.success(null) }
        "state" -> result.success(MusicPlayback.state())
        "equalizer" -> { MusicPlayback.setEqualizer(call.argument<Boolean>("on") == true, call.argument("levels") ?: emptyList()); result.success(null) }
        "bands" -> result.success(MusicPlayback.bands())
        "preset" -> result.success(MusicPlayback.preset(call.argument("index") ?: 0))
        "amplify" -> { MusicPlayback.setAmplify(call.argument("mb") ?: 0); result.success(null) }
        "notifications" -> { MusicPlayback.setNotifications(activity, call.argument<Boolean>("duck") != false, call.argument<Boolean>("silence") == true); result.success(null) }
        // Do-Not-Disturb access lives on a system settings page, not a runtime dialog, so there is
        // no in-place answer to either question: one reports the state, the other opens the page.
        "hasDndAccess" -> result.success(MusicPlayback.hasDndAccess(activity))
        "askDndAccess" -> { try { activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) } catch (_: Exception) {}; result.success(null) }
        else -> result.notImplemented()
      }
    }
  }

  /// Deletes the song from storage. Without a content URI the file is deleted by path. On API 30+
  /// the user confirms through a delete-request dialog; below that the delete runs directly, and
  /// on 29 a recoverable permission refusal is turned into the system's confirmation dialog.
  private fun deleteSong(uri: String?, path: String?, result: MethodChannel.Result) {
    val target = uri?.let { Uri.parse(it) }
    // Without a URI the delete falls back to the file path. A null path or a failed File.delete
    // answers false.
    if (target == null) { result.success(path != null && File(path).delete()); return }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        val request = MediaStore.createDeleteRequest(activity.contentResolver, listOf(target))
        // Stored before the dialog launches so handleResult can answer it. pendingUri stays null
        // here, because accepting the dialog already deletes the item.
        pendingDelete = result
        activity.startIntentSenderForResult(request.intentSender, DELETE_CODE, null, 0, 0, 0)
      } catch (e: Exception) { result.success(false) }
      return
    }
    try {
      val removed = activity.contentResolver.delete(target, null, null)
      result.success(removed > 0)
    } catch (e: SecurityException) {
      // The SDK check runs first, so the API 29 exception type is only tested where it exists.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is android.app.RecoverableSecurityException) {
        try {
          pendingDelete = result
          pendingUri = target
          // The target is kept because this dialog only grants access. The delete itself is
          // retried in handleResult.
          activity.startIntentSenderForResult(e.userAction.actionIntent.intentSender, DELETE_CODE, null, 0, 0, 0)
        } catch (_: Exception) { pendingDelete = null; result.success(false) }
      } else result.success(false)
    }
  }

  /// Completes a pending delete once the system dialog closes. API 30+ deletes on accept; on 29
  /// the dialog grants a write window, so the delete actually runs here.
  fun handleResult(requestCode: Int, resultCode: Int): Boolean {
    if (requestCode != DELETE_CODE) return false
    // The request code is still claimed when nothing is pending, so no other handler acts on it.
    val res = pendingDelete ?: return true
    pendingDelete = null
    val target = pendingUri
    pendingUri = null
    if (resultCode != Activity.RESULT_OK) { res.success(false); return true }
    // On API 30+ acceptance means the system already deleted the item. A null target means there
    // is nothing to retry.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || target == null) { res.success(true); return true }
    val removed = try { activity.contentResolver.delete(target, null, null) > 0 } catch (e: Exception) { false }
    res.success(removed)
    return true
  }

  /// Videos from MediaStore, newest first, shaped like song rows and marked with "video".
  private fun videos(): List<Map<String, Any?>> {
    // Videos need their own permission on API 33+. Without it the library holds songs only.
    if (!videosAllowed) return emptyList()
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    else
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    // The reads below use fixed positions 0 to 6, so this order must match them.
    val cols = arrayOf(
      MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
      MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.ALBUM,
      MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED,
      MediaStore.Video.Media.DATA
    )

    val out = mutableListOf<Map<String, Any?>>()
    // A failed video query never fails the "songs" call. Rows read before the failure are still
    // returned.
    try {
      activity.contentResolver.query(collection, cols, null, null, "${MediaStore.Video.Media.DATE_ADDED} DESC")
        ?.use { cur ->
          while (cur.moveToNext()) {
            // Video ids get a "v" prefix, so they never equal song ids, which are bare numbers.
            val id = cur.getLong(0)
            out.add(mapOf(
              "id" to "v$id",
              "uri" to ContentUris.withAppendedId(collection, id).toString(),
              "path" to cur.getString(6),
              "title" to cur.getString(1),
              "artist" to cur.getString(2)?.takeIf { it != MediaStore.UNKNOWN_STRING },
              "album" to cur.getString(3),
              "duration" to cur.getLong(4),
              "added" to cur.getLong(5),
              "track" to 0,
              "video" to true,
            ))
          }
        }
    } catch (_: Exception) {}
    return out
  }

  private fun songs(): List<Map<String, Any?>> {
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    else
      MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    // Flags that mark a music-tagged row as a sound rather than a song.
    val flags = arrayOf(
      MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM,
      MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_PODCAST,
    ) + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(MediaStore.Audio.Media.IS_AUDIOBOOK) else emptyArray()) +
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(MediaStore.Audio.Media.IS_RECORDING) else emptyArray())

    // IS_AUDIOBOOK and IS_RECORDING are added only on the API levels that have them, because
    // getColumnIndexOrThrow throws on a missing column.
    val cols = arrayOf(
      MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
      MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.TRACK,
      MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_MUSIC
    ) + flags

    val out = mutableListOf<Map<String, Any?>>()
    // Unlike videos(), a query failure here propagates and reaches the caller as a "music" error.
    // A null cursor gives an empty list.
    activity.contentResolver.query(
      collection, cols, null, null,
      "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC"
    )?.use { cur ->
      val iId = cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
      val iTitle = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
      val iArtist = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
      val iAlbum = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
      val iAlbumId = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
      val iDur = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
      val iAdded = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
      val iTrack = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)
      val iData = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
      val iFlags = flags.map { cur.getColumnIndexOrThrow(it) }
      val iMusic = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)
      while (cur.moveToNext()) {
        val id = cur.getLong(iId)
        // A row is a sound when it isn't tagged as music or carries any of the flags.
        val isSound = if (cur.getInt(iMusic) != 0) iFlags.any { cur.getInt(it) != 0 } else true
        out.add(
          mapOf(
            "id" to id.toString(),
            "uri" to ContentUris.withAppendedId(collection, id).toString(),
            "path" to cur.getString(iData),
            "title" to cur.getString(iTitle),
            "artist" to cur.getString(iArtist)?.takeIf { it != MediaStore.UNKNOWN_STRING },
            "album" to cur.getString(iAlbum),
            "albumId" to cur.getLong(iAlbumId).toString(),
            "duration" to cur.getLong(iDur),
            "added" to cur.getLong(iAdded),
            "track" to cur.getInt(iTrack),
            "sound" to isSound,
          )
        )
      }
    }
    return out
  }

}
