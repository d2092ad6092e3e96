// Stand-in for the host Flutter engine's launch settings (not served by any registry): the
// background mode a Flutter page is opened with.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        transparent
    }
}
