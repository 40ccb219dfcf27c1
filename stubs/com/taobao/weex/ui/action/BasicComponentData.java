// Stand-in for the Weex engine (host, not served): the attributes the page gives a component.
package com.taobao.weex.ui.action;

import java.util.Map;

public class BasicComponentData {
    private final Map<String, Object> attrs;

    public BasicComponentData(Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
