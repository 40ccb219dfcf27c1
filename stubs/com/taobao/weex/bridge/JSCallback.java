// Stand-in for the Weex engine (host, not served): a JS callback that the host hands to a JS method.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
