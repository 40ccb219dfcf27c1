// Stand-in for the Weex engine (host, not served): the parent container of a component, holding the real view group.
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

public class WXVContainer {
    private final ViewGroup realView;

    public WXVContainer(ViewGroup realView) {
        this.realView = realView;
    }

    public ViewGroup getRealView() {
        return realView;
    }
}
