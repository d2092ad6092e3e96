/*
 * Plain holder for the inputs needed to open audio: the path and asset lookup, the type, optional
 * headers and custom parameters, the Android context, and optional event callbacks.
 */
package app.audio

import android.content.Context
import com.github.florent37.assets_audio_player.AssetAudioPlayerThrowable
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * All four callbacks are nullable, unlike the non-null ones that AudioPlayer requires.
 */
class PlayerConfig(val audioPath:String?,
                   val flutterAssets: FlutterPlugin.FlutterAssets,
                   val packageName:String?,
                   val audioType:String,
                   val headers:Map<*, *>?,
                   val context: Context,
                   val onFinished:(() -> Unit)?,
                   val onBuffering:((Boolean) -> Unit)?,
                   val onPlaying:((Boolean) -> Unit)?,
                   val onError:((AssetAudioPlayerThrowable) -> Unit)?,
                   val customParams:Map<*, *>?)
