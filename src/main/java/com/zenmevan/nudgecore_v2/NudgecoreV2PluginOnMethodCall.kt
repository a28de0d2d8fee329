package com.zenmevan.nudgecore_v2

// Forwards a method call with its arguments to the Flutter side over the plugin's channel.
class NudgecoreV2PluginOnMethodCall (
  private val plugin: NudgecoreV2Plugin,
  private val method: String,
  private val data: HashMap<String, Any?>
) {
  /**
   * No result callback is passed, so any reply from Dart is ignored.
   */
  fun run() {
    plugin.channel.invokeMethod(method, data)
  }
}
