// Stand-in for the uni-app host SDK (DCloud, not served): a JS callback that the host hands to a JS method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
