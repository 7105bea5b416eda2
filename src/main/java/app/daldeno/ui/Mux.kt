package app.daldeno.ui

import android.net.Uri
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.MediaExtractorCompat
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.SeekableMuxerOutput
import androidx.media3.muxer.WebmMuxer
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** Puts a saved video's separate video and audio files into one file, with media3's extractor and muxer. */
object Mux {
    /** Copies the samples of the first track of [video] and of [audio] into [out]: WebM when its name ends in .webm, else MP4. */
    fun join(video: File, audio: File, out: File) {
        val parts = mutableListOf<MediaExtractorCompat>()
        try {
            listOf(video, audio).forEach { f ->
                MediaExtractorCompat(DefaultExtractorsFactory(), FileDataSource.Factory()).also { parts += it }.apply { setDataSource(Uri.fromFile(f), 0); selectTrack(0) }
            }
            FileOutputStream(out).use { os ->
                val muxer = if (out.extension == "webm") WebmMuxer.Builder(SeekableMuxerOutput.of(os)).build() else Mp4Muxer.Builder(os).build()
                val tracks = parts.map { muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(it.getTrackFormat(0))) }
                var buf = ByteBuffer.allocate(1 shl 20)
                for ((i, p) in parts.withIndex()) {
                    while (p.sampleTrackIndex >= 0) {
                        if (p.sampleSize > buf.capacity()) buf = ByteBuffer.allocate(p.sampleSize.toInt())
                        val n = p.readSampleData(buf, 0)
                        muxer.writeSampleData(tracks[i], buf, BufferInfo(p.sampleTime, n, p.sampleFlags))
                        p.advance()
                    }
                }
                muxer.close()
            }
        } finally {
            parts.forEach { it.release() }
        }
    }
}
