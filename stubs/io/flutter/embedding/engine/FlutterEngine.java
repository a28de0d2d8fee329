/* Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: only the members that
 * com.zenmevan.nudgecore_v2 calls. */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterEngine {
    private final FlutterRenderer renderer;

    public FlutterEngine(FlutterRenderer renderer) {
        this.renderer = renderer;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }
}
