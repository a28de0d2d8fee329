/* Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: only the members that
 * com.zenmevan.nudgecore_v2 calls. */
package io.flutter.plugin.common;

/**
 * Carries messages between the plugin and the host. The plugin's channels register their handlers here;
 * what the plugin sends goes to the host's listener, so a host can see it and answer.
 */
public interface BinaryMessenger {
    /** The plugin side registers (or clears, with null) the handler of a channel. */
    void setHandler(String channel, Object handler);

    /** The plugin sends a message on a channel: a method call (name, arguments) or a data message (name null). */
    void send(String channel, String method, Object message);
}
