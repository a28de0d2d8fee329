/* Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: only the members that
 * com.zenmevan.nudgecore_v2 calls. */
package io.flutter.plugin.common;

/** Messages stay as the Java values Flutter's codec decodes to: HashMap, ArrayList, Integer, Long, Double, String, Boolean. */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
