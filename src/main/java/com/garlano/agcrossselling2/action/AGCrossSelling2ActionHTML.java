/*
 * Builds the dialog for HTML messages. The vertical layout goes into the base class's titleless
 * dialog, the WebView loads the stored HTML, and the Close control is added last so it sits under
 * the page.
 */
package com.garlano.agcrossselling2.action;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2LayoutParamsBackwardsCompatible;

import java.util.AbstractMap;

/**
 * HTML content in a WebView; a tapped link opens and finishes the message with that link.
 */
public class AGCrossSelling2ActionHTML extends AGCrossSelling2Action {

    public AGCrossSelling2ActionHTML(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        super(settings, delegate);
    }

    @Override
    protected Dialog createDialog(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Dialog dialog = createDialogWithLayout(context, layout);

        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL(url);
                finishWithButtonIdentifier(url);
                // Returning true stops the WebView from navigating by itself, so a link is handled
                // only by openURL and the finish.
                return true;
            }
        });
        // The content is the raw HTML string from the settings, decoded as UTF-8, with no base URL
        // given.
        webView.loadDataWithBaseURL(null, (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT), "text/html", "UTF-8", null);
        layout.addView(webView, new LinearLayout.LayoutParams(AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The Close control reports an empty button identifier, whether it is tapped or the dialog
        // is cancelled.
        addCloseControl(dialog, layout, "");
        return dialog;
    }
}
