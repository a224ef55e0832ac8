// Stand-in for the uni-app host runtime, which loads the plug-in: plain, only what the plug-in and the example host use.
package io.dcloud.feature.uniapp.bridge;

/**
 * A JS function handed to a native method. invoke delivers one value; invokeAndKeepAlive keeps
 * the function callable for later values.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
