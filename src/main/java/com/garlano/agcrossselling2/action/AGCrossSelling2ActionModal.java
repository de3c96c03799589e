/*
 * Builds an image dialog and keeps it matched to the orientation. createDialog sets up the image
 * view, its tap and the Close control. It registers a local broadcast receiver for the SDK's
 * orientation-changed action and unregisters it when the dialog is dismissed. Each load, the first
 * one and one per broadcast, sizes the view from that orientation's ratio, clears the old picture
 * and downloads the new one on a fresh thread. The result is posted back to the main thread and
 * shown only if its URL is still the one last requested.
 */
package com.garlano.agcrossselling2.action;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.AbstractMap;

/**
 * An image for the current orientation, sized by its width to height ratio; tapping it opens the
 * action URL. While shown it switches image when the orientation changes.
 */
public class AGCrossSelling2ActionModal extends AGCrossSelling2Action {
    /** The image view on screen and the URL last asked for it, used on the main thread only */
    private ImageView imageView;
    private String requestedImageURL;

    public AGCrossSelling2ActionModal(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        super(settings, delegate);
    }

    @Override
    protected Dialog createDialog(final Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Dialog dialog = createDialogWithLayout(context, layout);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens the action URL and then finishes with the image's action button
                // identifier; both are read from the settings map and cast to String.
                openURL((String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_ACTION_URL));
                finishWithButtonIdentifier((String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_ACTION_BUTTON_IDENTIFIER));
            }
        });
        layout.addView(imageView);
        // Close and cancel report the dismiss button identifier from the settings, not the action
        // one.
        addCloseControl(dialog, layout, (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_DISMISS_BUTTON_IDENTIFIER));

        final BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The dialog's context, captured here, is used to read the new orientation on each
                // broadcast.
                loadImageForCurrentOrientation(context);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(orientationReceiver, new IntentFilter(AGCrossSelling2Utils.AGCS2_ORIENTATION_CHANGED_INTENT_ACTION_NAME));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismiss also runs after cancel, finish and invalidate, so every way of closing
                // removes the receiver and no later broadcast reloads into a dialog that is gone.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(orientationReceiver);
            }
        });

        loadImageForCurrentOrientation(context);
        return dialog;
    }

    private void loadImageForCurrentOrientation(Context context) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final String imageURL = (String) settings.get(landscape ? AGCrossSelling2Keys.ATTR_IAM_IMAGES_LANDSCAPE_URL : AGCrossSelling2Keys.ATTR_IAM_IMAGES_PORTRAIT_URL);
        Object ratio = settings.get(landscape ? AGCrossSelling2Keys.ATTR_IAM_IMAGES_LANDSCAPE_RATIO : AGCrossSelling2Keys.ATTR_IAM_IMAGES_PORTRAIT_RATIO);
        // A missing ratio becomes 0, which gives wrap-content sizing; the value is parsed from its
        // string form, so a stored number and a numeric string give the same ratio.
        imageView.setLayoutParams(layoutParamsForRatio(context.getResources().getDisplayMetrics(), ratio == null ? 0 : Double.parseDouble(ratio.toString())));
        // The previous orientation's image is cleared at once, so it is not shown at the new size
        // while the new one downloads.
        imageView.setImageDrawable(null);
        // Set on the main thread before the download starts; the posted callback compares its own
        // URL against this value.
        requestedImageURL = imageURL;

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The download blocks, so it runs on a new thread for each request, and only the view
        // update goes back through mainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap image = fetchImage(imageURL);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An image that an orientation change has replaced is dropped
                        if (image != null && imageURL.equals(requestedImageURL)) {
                            imageView.setImageBitmap(image);
                        }
                    }
                });
            }
        }, "AGCS2-image").start();
    }

    /** The largest size of the given width to height ratio within the display's width and 80% of its height */
    private static LinearLayout.LayoutParams layoutParamsForRatio(DisplayMetrics display, double ratio) {
        // A ratio of zero or less, which includes a missing ratio, leaves the image at its own
        // size.
        if (ratio <= 0) {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Example: on a 1080 by 1920 display with ratio 0.5, the full width 1080 gives height
        // 2160. That is above 0.8 × 1920 = 1536, so the height becomes 1536 and the width 1536 ×
        // 0.5 = 768.
        double width = display.widthPixels;
        double height = width / ratio;
        if (height > display.heightPixels * 0.8) {
            height = display.heightPixels * 0.8;
            width = height * ratio;
        }
        // The int casts drop the fractional pixels.
        return new LinearLayout.LayoutParams((int) width, (int) height);
    }

    private static Bitmap fetchImage(String imageURL) {
        try (InputStream in = new URL(imageURL).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // An I/O failure is logged and gives null, like a stream BitmapFactory can't decode.
            // The callback ignores null, so the view stays empty.
            AGCrossSelling2Logger.logException(e);
            return null;
        }
    }
}
