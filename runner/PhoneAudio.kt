// The phone's microphone and speaker. Robolectric's MediaRecorder writes no file and its
// MediaPlayer knows no media, so these stand in for the hardware: the mic leaves the clip a real
// recorder would (an MPEG-4 header, then 2 bytes of AAC data a millisecond held), and the speaker
// fetches what it is given to play, takes 300 ms to prepare it and plays it for as long as it was
// recorded.
package com.solmetro.run

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

private val MP4_HEADER = byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + byteArrayOf(0, 0, 2, 0) +
    "M4A isom".toByteArray() + byteArrayOf(0, 0, 0, 8) + "mdat".toByteArray()

@Implements(MediaRecorder::class)
class PhoneMic : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(MP4_HEADER + ByteArray(2 * (SystemClock.elapsedRealtime() - startedAt).toInt()))
    }
}

@Implements(MediaPlayer::class)
class PhoneSpeaker : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        val source = DataSource.toDataSource(path)
        try {
            val size = URL(path).openStream().use { it.readBytes().size }
            addMediaInfo(source, MediaInfo((size - MP4_HEADER.size) / 2, 300))
        } catch (e: IOException) {
            addException(source, e)
        }
        super.setDataSource(path)
    }
}
