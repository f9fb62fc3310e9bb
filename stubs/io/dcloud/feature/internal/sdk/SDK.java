// Stand-in for the DCloud HTML5+ runtime: the pages it has open, a list the host fills.
package io.dcloud.feature.internal.sdk;

import io.dcloud.common.DHInterface.IWebview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SDK {
    public static final List<IWebview> webviews = new CopyOnWriteArrayList<>();

    public static List<IWebview> obtainAllIWebview() {
        return webviews;
    }
}
