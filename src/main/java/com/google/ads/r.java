package com.google.ads;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

/**
 * Handles click gmsgs: records the ad id of admob.com click URLs and hands the
 * click URL to a background task.
 */
public class r implements o {
    @Override
    public void a(com.google.ads.internal.d adContext, HashMap<String, String> params, WebView webView) {
        String url = params.get("u");
        if (url == null) {
            com.google.ads.util.b.e("Could not get URL from click gmsg.");
            return;
        }
        
        com.google.ads.internal.g clickTracker = adContext.n();
        if (null != clickTracker) {
             Uri adUri = Uri.parse(url);
             String host = adUri.getHost();
             if (null != host && host.toLowerCase(Locale.US).endsWith(".admob.com")) {
                 String path = adUri.getPath();
                 String adId = null;
                 if (null != path) {
                     String[] components = path.split("/");
                     if (components.length >= 4) {
                         adId = components[2] + "/" + components[3];
                     }
                 }
                 clickTracker.a(adId);
             }
         }
        
        n adComponents = adContext.i();
        Context context = adComponents.f.a();
        al urlFilter = adComponents.m.a();

        Uri urlToOpen = Uri.parse(url);

        if (urlFilter.a(urlToOpen)) {
            urlToOpen = urlFilter.a(urlToOpen, context);
        }
        
        new Thread(new ae(urlToOpen.toString(), context)).start();
    }
}
