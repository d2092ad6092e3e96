package app.audio

import android.content.Context
import com.github.florent37.assets_audio_player.AssetAudioPlayerThrowable

/**
 * Every callback here is nullable and must be checked before calling; audioPath, packageName and
 * headers may be null.
 */
class PlayerConfig(val audioPath:String?,
                   val flutterAssets: bd.a_2.a_3,
                   val packageName:String?,
                   val audioType:String,
                   val headers:Map<*, *>?,
                   val context: Context,
                   val onFinished:(() -> Unit)?,
                   val onBuffering:((Boolean) -> Unit)?,
                   val onPlaying:((Boolean) -> Unit)?,
                   val onError:((AssetAudioPlayerThrowable) -> Unit)?,
                   val customParams:Map<*, *>?)
