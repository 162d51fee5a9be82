// Stand-in for Flutter's embedding (io.flutter.plugin.common.StringCodec): strings pass as they are.
package io.flutter.plugin.common;

public final class StringCodec {
    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {
    }
}
