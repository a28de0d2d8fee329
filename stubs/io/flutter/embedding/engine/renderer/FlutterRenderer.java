/* Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: only the members that
 * com.zenmevan.nudgecore_v2 calls. */
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;

/** The engine's surface: a host hands in the view that Flutter draws into, and getBitmap draws it. */
public class FlutterRenderer {
    private final android.view.View surface;

    public FlutterRenderer(android.view.View surface) {
        this.surface = surface;
    }

    public Bitmap getBitmap() {
        int w = Math.max(1, surface.getWidth()), h = Math.max(1, surface.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        surface.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }
}
