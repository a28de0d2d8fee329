/* Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: only the members that
 * com.zenmevan.nudgecore_v2 calls. */
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setHandler(name, handler);
    }

    public void send(T message) {
        messenger.send(name, null, message);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
