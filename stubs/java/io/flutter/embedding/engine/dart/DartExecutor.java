/* Stand-in for Flutter's DartExecutor: gives the binary messenger shared with the Dart side. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
