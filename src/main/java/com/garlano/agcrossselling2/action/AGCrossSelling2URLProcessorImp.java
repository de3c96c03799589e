package com.garlano.agcrossselling2.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;

public class AGCrossSelling2URLProcessorImp implements AGCrossSelling2URLProcessor {

    @Override
    public void openURL(String urlToOpen) {
        Context currentContext = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
        // Strings without "://" are treated as web addresses so the view intent resolves to a
        // browser.
        if (!urlToOpen.contains("://")) {
            urlToOpen = "http://" + urlToOpen;
        }
        Uri uri = Uri.parse(urlToOpen);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(uri);
        // Uses whatever context the context manager holds at this moment.
        currentContext.startActivity(browserIntent);
    }

}
