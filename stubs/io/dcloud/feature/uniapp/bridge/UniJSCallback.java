// Stand-in for the DCloud uni-app runtime: the page's callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
