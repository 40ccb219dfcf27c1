// Stand-in for the Weex engine (host, not served): base of a JS module; the host sets its instance.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
