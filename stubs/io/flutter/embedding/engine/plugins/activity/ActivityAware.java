/* Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: only the members that
 * com.zenmevan.nudgecore_v2 calls. */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
