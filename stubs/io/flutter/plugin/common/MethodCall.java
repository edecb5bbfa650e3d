// Stand-in for Flutter's embedding (io.flutter.plugin.common.MethodCall).
package io.flutter.plugin.common;

import java.util.Map;

/** A method name and its arguments, as Dart sent them. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument named key, or null when the arguments are no map or lack it. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
