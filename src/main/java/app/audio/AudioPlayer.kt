/*
 * Abstract playback contract: subclasses implement play, pause, stop, seek, looping, volume,
 * pitch, speed and release, and report completion, buffering changes and errors through the three
 * constructor callbacks.
 */
package app.audio

import com.github.florent37.assets_audio_player.AssetAudioPlayerThrowable

abstract class AudioPlayer(
        val onFinished: () -> Unit,
        val onBuffering: (Boolean) -> Unit,
        val onError: (AssetAudioPlayerThrowable) -> Unit
) {

    abstract fun getDuration(): Long

    /**
     * The listener receives positions as Int, while getDuration and seekTo use Long.
     */
    abstract fun setPositionListener(listener: (Int) -> Unit)

    abstract fun isPlaying(): Boolean

    abstract fun play()

    abstract fun pause()

    abstract fun stop()

    abstract fun seekTo(position: Long)

    abstract fun setLooping(looping: Boolean)

    abstract fun setVolume(volume: Float)
    abstract fun setPitch(pitch: Float)
    abstract fun setSpeed(speed: Float)

    abstract fun release()

}
