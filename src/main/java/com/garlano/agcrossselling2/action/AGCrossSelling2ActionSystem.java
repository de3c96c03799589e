/*
 * Reads the server's buttons once, in the constructor, and on each dialog build turns each of them
 * into a full-width button. The buttons go in a vertical layout set under the alert's title and
 * message. A tap goes through buttonPressed. A Reminder button finishes the message with a delay.
 * Action and Rate buttons with a URL open it first, then finish. The dialog can't be cancelled, so
 * apart from invalidate only a button closes it.
 */
package com.garlano.agcrossselling2.action;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garlano.agcrossselling2.action.AGCrossSelling2ActionSystemButton.AGCrossSelling2ActionSystemButtonType;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2LayoutParamsBackwardsCompatible;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A system dialog with a title, a text and the server's buttons, listed one under another so that
 * every one of them can be chosen.
 */
public class AGCrossSelling2ActionSystem extends AGCrossSelling2Action {
    private final List<AGCrossSelling2ActionSystemButton> buttons = new ArrayList<>();

    public AGCrossSelling2ActionSystem(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        super(settings, delegate);
        // Each entry's key and settings map go to the button's constructor; with no buttons key
        // the list stays empty and the dialog shows no buttons.
        AbstractMap<String, Object> buttonsSettings = (AbstractMap<String, Object>) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS);
        if (buttonsSettings != null) {
            for (Map.Entry<String, Object> buttonSettings : buttonsSettings.entrySet()) {
                buttons.add(new AGCrossSelling2ActionSystemButton(buttonSettings.getKey(), (AbstractMap<String, Object>) buttonSettings.getValue()));
            }
        }
    }

    @Override
    protected Dialog createDialog(Context context) {
        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        for (final AGCrossSelling2ActionSystemButton button : buttons) {
            // Once reminded, the message comes back without its Reminder button
            if (alreadyRemindLater && button.type == AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeReminder) {
                continue;
            }
            Button buttonView = new Button(context);
            buttonView.setText(button.text);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonPressed(button);
                }
            });
            buttonsLayout.addView(buttonView, new LinearLayout.LayoutParams(AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return new AlertDialog.Builder(context)
                .setTitle((String) settings.get(AGCrossSelling2Keys.ATTR_IAM_TITLE))
                .setMessage((String) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_MESSAGE))
                .setView(buttonsLayout)
                .setCancelable(false)
                .create();
    }

    private void buttonPressed(AGCrossSelling2ActionSystemButton button) {
        if (button.type == AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeReminder) {
            // Set before finishing so that getSerializableState saves it and the message rebuilt
            // at the next start hides the Reminder button.
            alreadyRemindLater = true;
            finishAndDelayWithButtonIdentifier(button.identifier);
            return;
        }
        if ((button.type == AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeAction || button.type == AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeRate) && button.actionURL != null) {
            openURL(button.actionURL);
        }
        // Every button type other than Reminder ends here, whether or not a URL was opened.
        finishWithButtonIdentifier(button.identifier);
    }
}
