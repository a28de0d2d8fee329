/* Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: only the members that
 * com.zenmevan.nudgecore_v2 calls. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    Activity getActivity();

    void addOnNewIntentListener(PluginRegistry.NewIntentListener listener);
}
