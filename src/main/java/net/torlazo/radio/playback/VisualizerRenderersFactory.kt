/*
 * Supplies ExoPlayer's default renderers but swaps in an audio sink whose processor chain copies
 * decoded PCM to each supplied buffer sink while playback continues unchanged.
 */
package net.torlazo.radio.playback

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor

/** Builds the default audio sink with one [TeeAudioProcessor] per PCM buffer sink. */
class VisualizerRenderersFactory(
    context: Context,
    private val audioBufferSinks: List<TeeAudioProcessor.AudioBufferSink>,
) : DefaultRenderersFactory(context) {

    /**
     * Passes both flags through unchanged and wraps each sink in its own tee processor, in list
     * order; an empty list yields a sink with no tee processors.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink =
        DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioOutputPlaybackParameters(enableAudioTrackPlaybackParams)
            .setAudioProcessors(
                audioBufferSinks.map { TeeAudioProcessor(it) }.toTypedArray(),
            )
            .build()
}
