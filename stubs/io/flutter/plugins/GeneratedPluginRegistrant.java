// Stand-in for the file that Flutter's tool writes from the Dart side's plug-ins, which are not in
// this repository: it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    /**
     * Flutter's generated method adds each plug-in to the engine through
     * flutterEngine.getPlugins().add, while this one leaves the engine unused.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
