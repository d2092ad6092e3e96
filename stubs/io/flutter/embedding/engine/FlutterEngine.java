// Stand-in for the host Flutter engine (not served by any registry). No engine or Dart runs: the
// stand-in only carries the messenger through which the app's method channels talk to Dart.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /** The engine's Dart executor. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
