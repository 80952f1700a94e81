/*
 * Stand-in for the device's audio output. Robolectric's own AudioTrack shadow reports every frame
 * as played the moment it is written, so the player drains its buffer at once and, as the host's
 * threads happen to run, falls back to buffering and into its recovery. This one plays like a
 * device: the playback head moves with the host's clock while the track plays, and a write takes
 * only what the track's buffer has room for. Named in robolectric.properties for every test.
 */
package net.torlazo.radio.stubs

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowPacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    private var playedNanos = 0L
    private var lastNanos = -1L

    /** Frames the track has taken: Robolectric's shadow counts every byte written since the last flush. */
    private val writtenFrames: Long get() = super.getPlaybackHeadPosition().toLong()

    private val framesPerSecond: Long get() = track.sampleRate.toLong()

    /** Moves the head by the time played since the last look, up to what was written. */
    private fun advance() {
        val now = SystemClock.elapsedRealtimeNanos()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastNanos >= 0) {
            playedNanos = minOf(playedNanos + now - lastNanos, writtenFrames * 1_000_000_000L / framesPerSecond)
        }
        lastNanos = now
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        advance()
        return (playedNanos * framesPerSecond / 1_000_000_000L).toInt()
    }

    @Implementation
    override fun play() {
        advance()
        super.play()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedNanos = 0
    }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        val frameSize = track.format.frameSizeInBytes
        val room = (track.bufferSizeInFrames - (writtenFrames - getPlaybackHeadPosition())).coerceAtLeast(0) * frameSize
        val size = minOf(sizeInBytes.toLong(), room).toInt() / frameSize * frameSize
        return if (size == 0) 0 else super.native_write_native_bytes(buffer, position, size, format, isBlocking)
    }
}
