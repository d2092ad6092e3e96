// Stand-in for the Flutter engine's plugin interface (a host program, not served by any registry).
// Only the assets type that app.audio.PlayerConfig names is here.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
    interface FlutterAssets {
    }
}
