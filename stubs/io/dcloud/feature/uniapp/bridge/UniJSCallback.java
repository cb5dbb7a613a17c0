// Stand-in for the uni-app runtime: a JS callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls the JS function once; the runtime drops it afterwards. */
    void invoke(Object data);

    /** Calls the JS function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
