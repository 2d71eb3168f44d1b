package org.renlebex.truly_music

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File

/** Cover art embedded in a media file, scaled down and encoded as PNG. */
object MusicArt {
    fun read(ctx: Context, path: String?, uri: String?, size: Int): ByteArray? {
        val retriever = MediaMetadataRetriever()
        try {
            // A readable path wins, as in MusicPlayback.play; otherwise the content URI is used.
            if (path != null && File(path).canRead()) retriever.setDataSource(path)
            else if (uri != null) retriever.setDataSource(ctx.applicationContext, Uri.parse(uri))
            else return null
            val picture = retriever.embeddedPicture ?: return null
            val bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.size) ?: return null
            // Scaled to fit size x size, keeping its proportions; a smaller picture stays as it is.
            val scale = minOf(1f, size.toFloat() / maxOf(bitmap.width, bitmap.height))
            val fitted = if (scale >= 1f) bitmap else Bitmap.createScaledBitmap(bitmap,
                maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
            return ByteArrayOutputStream().also { fitted.compress(Bitmap.CompressFormat.PNG, 100, it) }
                .toByteArray()
        } finally {
            retriever.release()
        }
    }
}
