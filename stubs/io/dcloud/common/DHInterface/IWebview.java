// Stand-in for the DCloud HTML5+ runtime: a page the runtime has open.
package io.dcloud.common.DHInterface;

public interface IWebview {
    String getOriginalUrl();

    void evalJS(String js);
}
