package com.garlano.agcrossselling2.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2LayoutParamsBackwardsCompatible;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.HashMap;

/**
 * An in-app message, made from the settings that the server sent. Counting, scheduling and
 * finishing run in the AGCS2 queue; the dialog is built and shown on the main thread.
 */
public abstract class AGCrossSelling2Action {
    /**
     * The map handed in, kept as is. getSerializableState copies it rather than writing into it.
     */
    protected final AbstractMap<String, Object> settings;
    private final AGCrossSelling2ActionDelegate delegate;
    private final Long identifier;
    /**
     * Restored from the settings, so the count carries across restarts through
     * getSerializableState.
     */
    private long timesExecuted;
    protected boolean alreadyRemindLater;
    /**
     * These flags are volatile because the AGCS2 queue and the main thread both write and read
     * them.
     */
    private volatile boolean executing = false;
    private volatile boolean scheduled = false;
    private volatile boolean invalidated = false;
    /** Used on the main thread only */
    private Dialog dialog;

    public AGCrossSelling2Action(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        this.settings = settings;
        this.delegate = delegate;
        identifier = GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_ID);
        Long savedTimesExecuted = GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.AUX_ATTR_IAM_TIMES_EXECUTED);
        // A missing count means the message has never run.
        timesExecuted = savedTimesExecuted == null ? 0 : savedTimesExecuted;
        Object savedRemindLater = settings.get(AGCrossSelling2Keys.ATTR_IAM_ALREADY_REMIND_LATER);
        // Only a Boolean true or the string "true" (any case) sets the flag; a missing value
        // leaves it false.
        alreadyRemindLater = savedRemindLater != null && Boolean.parseBoolean(savedRemindLater.toString());
    }

    public Long getIdentifier() {
        return identifier;
    }

    public AGCrossSelling2ActionType getType() {
        return GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TYPE, AGCrossSelling2ActionType.class);
    }

    public AGCrossSelling2ActionTriggerType getTriggerType() {
        return GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_TYPE, AGCrossSelling2ActionTriggerType.class);
    }

    /** Seconds, -1 when the message has none */
    public Long getTriggerDelay() {
        return getLongOrDefault(AGCrossSelling2Keys.ATTR_IAM_TRIGGER_DELAY, -1L);
    }

    /** Seconds, -1 when the message has none */
    public Long getTriggerRepeatDelay() {
        return getLongOrDefault(AGCrossSelling2Keys.ATTR_IAM_TRIGGER_REPEAT_DELAY, -1L);
    }

    public Long getTriggerRepeatN() {
        return getLongOrDefault(AGCrossSelling2Keys.ATTR_IAM_TRIGGER_REPEAT_N, 0L);
    }

    private Long getLongOrDefault(String key, Long defaultValue) {
        Long value = GSONUtils.getLongFromMap(settings, key);
        return value == null ? defaultValue : value;
    }

    public Long getTimesExecuted() {
        return timesExecuted;
    }

    public boolean isExecuting() {
        return executing;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void execute() {
        // Counted before the dialog is asked for, so a run counts even if no dialog ever shows.
        timesExecuted++;
        executing = true;
        ((AGCrossSelling2DialogDisplayer) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_DIALOG_DISPLAYER)).displayDialogForAction(this);
    }

    public void executeAfterDelay(Long delayInSeconds) {
        // Set here and cleared when the delayed run fires, whether or not it then executes.
        scheduled = true;
        // The delay is in seconds, so 30 gives 30000 ms. A null delay throws when it is unboxed.
        AGCrossSelling2.postSafeRunnableAfterDelayInAGCS2Queue(new Runnable() {
            @Override
            public void run() {
                scheduled = false;
                // Checked when the run fires, so invalidating after scheduling stops the display
                // and leaves timesExecuted unchanged.
                if (!invalidated) {
                    execute();
                }
            }
        }, delayInSeconds * 1000);
    }

    /**
     * A scheduled run won't show, and a dialog on screen closes.
     */
    public void invalidate() {
        // Set before posting, so a showDialog that reaches the main thread after this creates no
        // dialog.
        invalidated = true;
        // The dialog field is used on the main thread only, so dismissal goes through the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The settings with what this action has done, so that the factory rebuilds it as it is.
     */
    public AbstractMap<String, Object> getSerializableState() {
        // A copy, so the added state never changes settings.
        HashMap<String, Object> state = new HashMap<>(settings);
        state.put(AGCrossSelling2Keys.AUX_ATTR_IAM_TIMES_EXECUTED, timesExecuted);
        state.put(AGCrossSelling2Keys.ATTR_IAM_ALREADY_REMIND_LATER, alreadyRemindLater);
        return state;
    }

    /** Called on the main thread by the dialog displayer */
    void showDialog(Context context) {
        if (!invalidated) {
            // Kept so that finish and invalidate can dismiss it later.
            dialog = createDialog(context);
            dialog.show();
        }
    }

    /** Builds this message's dialog, on the main thread */
    protected abstract Dialog createDialog(Context context);

    /** A dialog without a title whose content is a vertical layout filling it */
    protected Dialog createDialogWithLayout(Context context, LinearLayout layout) {
        Dialog dialog = new Dialog(context);
        // The window feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return dialog;
    }

    /**
     * Adds a "Close" control to the layout; it, and cancelling the dialog, finish the action with
     * the given button identifier.
     */
    protected void addCloseControl(Dialog dialog, LinearLayout layout, final String buttonIdentifier) {
        Button closeButton = new Button(layout.getContext());
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithButtonIdentifier(buttonIdentifier);
            }
        });
        layout.addView(closeButton, new LinearLayout.LayoutParams(AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Cancelling the dialog reports the same identifier as the Close button, so both count as
        // one outcome.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finishWithButtonIdentifier(buttonIdentifier);
            }
        });
    }

    protected void openURL(String url) {
        ((AGCrossSelling2URLProcessor) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR)).openURL(url);
    }

    /** Closes the dialog and reports the finish, on the main thread */
    protected void finishWithButtonIdentifier(String buttonIdentifier) {
        finish(buttonIdentifier, false);
    }

    /** Closes the dialog and reports that the action waits for the next start */
    protected void finishAndDelayWithButtonIdentifier(String buttonIdentifier) {
        finish(buttonIdentifier, true);
    }

    private void finish(String buttonIdentifier, final boolean delayed) {
        // Dismissed on the caller's thread, which is the main thread for button and cancel
        // callbacks.
        if (dialog != null) {
            dialog.dismiss();
        }
        // The query string can't hold null
        final String identifierToReport = buttonIdentifier == null ? "" : buttonIdentifier;
        // executing is cleared and the delegate told in the AGCS2 queue, after the dismiss.
        AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
            @Override
            public void run() {
                executing = false;
                if (delayed) {
                    delegate.actionfinishedAndDelayedWithButtonIdentifier(AGCrossSelling2Action.this, identifierToReport);
                } else {
                    delegate.actionfinishedWithButtonIdentifier(AGCrossSelling2Action.this, identifierToReport);
                }
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        // Equal by server identifier only, so two objects built from the same settings match.
        // Without an identifier an action equals nothing and hashes to 0.
        return other instanceof AGCrossSelling2Action && identifier != null && identifier.equals(((AGCrossSelling2Action) other).identifier);
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }
}
