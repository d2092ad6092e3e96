// Stand-in for the host Flutter engine's Dart executor (not served by any registry): it runs no
// Dart and only holds the messenger between the app and the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();

    /** The messenger of this executor. */
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
