// Stand-in for Flutter's embedding (io.flutter.plugin.common.BasicMessageChannel): messages pass
// as objects; the codec is not used.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, StringCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message, Reply<T> callback) {
        // Replies before send returns; Flutter replies asynchronously.
        messenger.send(name, message, callback);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
