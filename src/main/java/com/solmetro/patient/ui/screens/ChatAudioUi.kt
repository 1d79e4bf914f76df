/*
 * Builds the Compose UI for chat voice messages: a playback bubble that creates one MediaPlayer
 * per clip URL on first tap, a ticker for how long a recording has run, and a hold-to-record mic
 * bar. Bubbles share no player; they coordinate through the caller's playingUrl, since each bubble
 * compares it with its own URL and starting one clip changes that value so the other bubbles see
 * themselves as not playing and pause. Per-clip state is keyed on mediaUrl and the player is
 * released when the bubble leaves composition. The mic bar only reports start, send and cancel
 * through callbacks, and the caller supplies the recording flag and elapsed time.
 */
package com.solmetro.patient.ui.screens

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.patient.ui.theme.SehatColors
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

@Composable
fun ChatAudioBubble(
    mediaUrl: String,
    mine: Boolean,
    playingUrl: String?,
    onPlayingUrlChange: (String?) -> Unit
) {
    // Keyed on mediaUrl so that a bubble reused for a different URL starts with fresh progress,
    // duration, error and player.
    val progress = remember(mediaUrl) { mutableFloatStateOf(0f) }
    val durationMs = remember(mediaUrl) { mutableLongStateOf(0L) }
    val err = remember(mediaUrl) { mutableStateOf<String?>(null) }
    // Empty until the first tap, then shared by toggle, the polling effect, the dispose block and
    // the player's listeners.
    val playerRef = remember(mediaUrl) { AtomicReference<MediaPlayer?>(null) }
    // Whether the player may start once prepared: a pause or another clip meanwhile clears it.
    val wanted = remember(mediaUrl) { AtomicBoolean(false) }
    // Derived from the caller's single playingUrl, so claiming it for one clip turns this flag
    // false in every other bubble.
    val isPlaying = playingUrl == mediaUrl

    DisposableEffect(mediaUrl) {
        onDispose {
            try {
                // getAndSet(null) clears the reference before release, so nothing reads a released
                // player afterwards; exceptions from release are ignored.
                playerRef.getAndSet(null)?.release()
            } catch (_: Exception) {
            }
        }
    }

    // Restarts whenever isPlaying changes, which cancels the previous polling loop. When this clip
    // lost the claim, clearing wanted stops a player that is still preparing from starting later
    // in onPrepared.
    LaunchedEffect(isPlaying, mediaUrl) {
        if (!isPlaying) {
            wanted.set(false)
            try {
                playerRef.get()?.pause()
            } catch (_: Exception) {
            }
            return@LaunchedEffect
        }
        while (true) {
            val p = playerRef.get()
            if (p != null && p.isPlaying) {
                // Clamped to at least 1 to avoid dividing by zero while the duration is unknown;
                // with pos 30000 and d 60000, progress becomes 0.5.
                val d = p.duration.coerceAtLeast(1)
                durationMs.longValue = d.toLong()
                val pos = p.currentPosition
                progress.floatValue = pos.toFloat() / d.toFloat()
            }
            delay(200)
        }
    }

    // Pausing releases the claim; playing claims playingUrl first and sets wanted, then either
    // builds a new player or resumes the existing one.
    fun toggle() {
        err.value = null
        if (isPlaying) {
            try {
                playerRef.get()?.pause()
            } catch (_: Exception) {
            }
            onPlayingUrlChange(null)
            return
        }
        onPlayingUrlChange(mediaUrl)
        wanted.set(true)
        try {
            val existing = playerRef.get()
            // The first play prepares asynchronously, and playback begins in the prepared listener
            // only if no pause or other clip has cleared wanted meanwhile.
            if (existing == null) {
                val mp = MediaPlayer()
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                mp.setDataSource(mediaUrl)
                mp.setOnPreparedListener {
                    // Recorded at prepare time so the idle label can show the total length without
                    // relying on the polling loop.
                    durationMs.longValue = it.duration.toLong()
                    if (wanted.get()) it.start()
                }
                mp.setOnCompletionListener {
                    // Releases the claim and rewinds the bar; the player stays stored, so the next
                    // tap goes through the start() branch.
                    onPlayingUrlChange(null)
                    progress.floatValue = 0f
                }
                mp.setOnErrorListener { _, _, _ ->
                    err.value = "Could not play audio"
                    onPlayingUrlChange(null)
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                mp.prepareAsync()
                // Reached only when every setup call above returned without throwing.
                playerRef.set(mp)
            } else {
                // Resumes a paused player from its current position.
                existing.start()
            }
        } catch (e: Exception) {
            // Any synchronous failure shows its message and gives up the claim so the icon returns
            // to Play.
            err.value = e.message ?: "Play failed"
            onPlayingUrlChange(null)
        }
    }

    val bubble = if (mine) SehatColors.greenLight else SehatColors.background
    val ink = SehatColors.ink

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(bubble)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = { toggle() },
            modifier = Modifier.size(40.dp),
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = SehatColors.green,
                contentColor = Color.White
            )
        ) {
            Icon(
                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) "Pause" else "Play"
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(SehatColors.line),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill width is the playback fraction, clamped so an out-of-range value cannot
                // overflow the track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.floatValue.coerceIn(0f, 1f))
                        .height(4.dp)
                        .background(SehatColors.green)
                )
            }
            Spacer(Modifier.height(4.dp))
            // An error wins; otherwise, while playing, elapsed time is shown (60000 × 0.5 gives
            // 30000, shown as "0:30"), and when idle the total duration.
            val label = err.value
                ?: formatAudioMs(
                    if (isPlaying) (durationMs.longValue * progress.floatValue).toLong()
                    else durationMs.longValue
                )
            Text(
                text = label,
                color = if (err.value != null) SehatColors.red else SehatColors.mute,
                fontSize = 11.sp
            )
        }
        Text(
            text = "Voice",
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Truncates to whole seconds and shows minutes unpadded: 75500 gives s = 75, m = 1, r = 15,
 * "1:15"; zero or negative gives "0:00". Locale.US keeps the digits ASCII.
 */
private fun formatAudioMs(ms: Long): String {
    if (ms <= 0L) return "0:00"
    val s = (ms / 1000).toInt()
    val m = s / 60
    val r = s % 60
    return String.format(Locale.US, "%d:%02d", m, r)
}

/**
 * While recording is true, publishes the time since the effect started, refreshed every 200 ms; it
 * resets to 0 when recording turns false. elapsedRealtime is monotonic, so clock changes do not
 * skew it.
 */
@Composable
fun rememberRecordElapsed(recording: Boolean): Long {
    val e = remember { mutableLongStateOf(0L) }
    LaunchedEffect(recording) {
        if (!recording) {
            e.longValue = 0L
            return@LaunchedEffect
        }
        val t0 = SystemClock.elapsedRealtime()
        while (true) {
            e.longValue = SystemClock.elapsedRealtime() - t0
            delay(200)
        }
    }
    return e.longValue
}

/** WhatsApp-style bar: hold mic to record, release to send; tapping the stop icon cancels. */
@Composable
fun WhatsAppStyleMicBar(
    recording: Boolean,
    recordElapsedMs: Long,
    busy: Boolean,
    onRequestMicPermission: () -> Unit,
    micGranted: Boolean,
    onStartRecord: () -> Unit,
    onCancelRecord: () -> Unit,
    onStopAndSend: () -> Unit
) {
    // True while a finger is down on the mic, so the bar turns red at once instead of waiting for
    // the caller's recording flag.
    val pressed = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                if (recording || pressed.value) Color(0xFFFFEBEE) else SehatColors.card
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The hint shows only when the bar is neither recording nor pressed.
        if (!recording && !pressed.value) {
            Text(
                "Hold mic to record  ·  release to send",
                modifier = Modifier.weight(1f),
                color = SehatColors.mute,
                fontSize = 12.sp
            )
        } else {
            Icon(
                Icons.Filled.Stop,
                contentDescription = null,
                modifier = Modifier
                    .size(28.dp)
                    .pointerInput(Unit) {
                        // A tap on the stop icon cancels rather than sends.
                        detectTapGestures(onTap = { onCancelRecord() })
                    },
                tint = SehatColors.red
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "Recording ${formatAudioMs(recordElapsedMs)}  ·  release to send",
                modifier = Modifier.weight(1f),
                color = SehatColors.red,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(
                    if (recording || pressed.value) SehatColors.red else SehatColors.green
                )
                .pointerInput(busy, micGranted) {
                    // The pointerInput keys busy and micGranted restart this handler when they
                    // change; without them the handler would keep the values from its first
                    // composition.
                    detectTapGestures(
                        onPress = {
                            if (busy) return@detectTapGestures
                            if (!micGranted) {
                                // Without permission a press only asks for it, and recording needs
                                // a new press after it is granted.
                                onRequestMicPermission()
                                return@detectTapGestures
                            }
                            pressed.value = true
                            onStartRecord()
                            try {
                                // tryAwaitRelease is true for a normal lift, which sends, and
                                // false when the press is cancelled, which discards the recording.
                                if (tryAwaitRelease()) onStopAndSend() else onCancelRecord()
                            } finally {
                                // In finally so the pressed look clears even if the gesture
                                // coroutine is cancelled.
                                pressed.value = false
                            }
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Mic,
                contentDescription = "Hold to record",
                modifier = Modifier.size(26.dp),
                tint = Color.White
            )
        }
    }
}
