// Stand-in for the Weex engine (host, not served): what the host destroys with its page.
package com.taobao.weex.common;

public interface Destroyable {
    void destroy();
}
