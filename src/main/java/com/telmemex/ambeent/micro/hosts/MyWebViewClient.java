/*
 * Runs the access point's JavaScript in each finished page whose host matches the gateway's host,
 * so the script reaches the router's admin pages but not pages on other hosts. The AccessPoint
 * given at construction supplies both the script and the gateway that pages are matched against.
 */
package com.telmemex.ambeent.micro.hosts;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs the access point's script on every page of the router's admin site that finishes loading.
 */
public class MyWebViewClient extends WebViewClient {

    private static final String TAG = MyWebViewClient.class.getSimpleName();

    private final AccessPoint mAccessPoint;

    public MyWebViewClient(AccessPoint accessPoint) {
        mAccessPoint = accessPoint;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (isGatewayPage(url)) {
            Log.d(TAG, "Injecting script into " + url);
            view.evaluateJavascript(mAccessPoint.getScript(), null);
        }
    }

    private boolean isGatewayPage(String url) {
        if (url == null) {
            return false;
        }
        String pageHost = Uri.parse(url).getHost();
        String gatewayHost = Uri.parse(mAccessPoint.getFormattedGateway()).getHost();
        // Hosts are compared without regard to case, and a page URL without a host never matches.
        return pageHost != null && pageHost.equalsIgnoreCase(gatewayHost);
    }
}
