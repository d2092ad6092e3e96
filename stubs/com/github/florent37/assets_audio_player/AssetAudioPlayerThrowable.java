// Stand-in for the assets_audio_player Flutter plugin's error type, which no registry serves.
// app.audio names it in its callbacks; nothing raises it.
package com.github.florent37.assets_audio_player;

public class AssetAudioPlayerThrowable extends Throwable {
    public AssetAudioPlayerThrowable(String message) {
        super(message);
    }
}
