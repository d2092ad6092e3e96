/*
 * Keeps at most one MediaPlayer alive. play releases any earlier player before creating a new one
 * from a raw resource, and the player releases itself on completion, after which isPlaying returns
 * false and pause does nothing.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 播放一次 raw 资源里的提示音
 */
public class AudioPlayer {

    private MediaPlayer mediaPlayer;

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void play(Context context, int rawResId) {
        release();
        mediaPlayer = MediaPlayer.create(context, rawResId);
        // MediaPlayer.create returns null when the resource cannot be prepared, and in that case
        // play does nothing.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnCompletionListener(player -> release());
        mediaPlayer.start();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
