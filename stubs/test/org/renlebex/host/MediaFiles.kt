// Stand-in for what Android's media framework reads from a real file, which Robolectric doesn't:
// the embedded picture that MediaMetadataRetriever gives (this shadow, registered through
// robolectric.properties), and the length that MediaPlayer finds (media info for ShadowMediaPlayer,
// see install). Both hand on to jaudiotagger, reading the file at the data source path.
package org.renlebex.host

import android.media.MediaMetadataRetriever
import org.jaudiotagger.audio.AudioFileIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

@Implements(MediaMetadataRetriever::class)
class MediaFiles : ShadowMediaMetadataRetriever() {
    private var path: String? = null

    @Implementation
    override fun setDataSource(path: String) {
        super.setDataSource(path)
        this.path = path
    }

    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? =
        path?.let { read(it).tag?.firstArtwork?.binaryData }

    companion object {
        // Held, so that the quieted logger isn't collected and made anew.
        private val quiet = Logger.getLogger("org.jaudiotagger").apply { level = Level.OFF }

        private fun read(path: String) = AudioFileIO.read(File(path))

        /** MediaPlayer then knows each file's length; a source that isn't a readable file has none. */
        fun install() = ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            val path = ReflectionHelpers.getField<String>(source, "dataSource")
            val ms = try { (read(path).audioHeader.preciseTrackLength * 1000).toInt() } catch (_: Exception) { null }
            ms?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
        }
    }
}
