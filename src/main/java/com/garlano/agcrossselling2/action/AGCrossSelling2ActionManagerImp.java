/*
 * Keeps a list of unfinished actions, rebuilds it from a file at construction, changes it as
 * server responses arrive, and starts each action now or after a delay based on its trigger type.
 * That list is the shared state: every addition, removal or finish rewrites the whole list to the
 * same file as JSON of each action's serializable state. Actions are built with this object as
 * their delegate, so they call back into the finish methods, which decide removal or repeat and
 * then notify the manager delegate. setDelegate must be called before any action finishes, because
 * both finish callbacks call delegate.get() directly.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class AGCrossSelling2ActionManagerImp implements AGCrossSelling2ActionDelegate, AGCrossSelling2ActionManager {

    /**
     * Held weakly, so the manager does not keep its delegate alive; the caller must hold a strong
     * reference for callbacks to reach it.
     */
    private transient WeakReference<AGCrossSelling2ActionManagerDelegate> delegate;

    public AGCrossSelling2ActionManagerDelegate getDelegate() {
        return delegate.get();
    }

    public void setDelegate(AGCrossSelling2ActionManagerDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    private List<AGCrossSelling2Action> unfinishedActions = new ArrayList<>();

    /**
     * The list field is initialised before this body runs, so loading can append to it; nothing
     * loaded is executed until start is called.
     */
    public AGCrossSelling2ActionManagerImp() {
        loadUnfinishedActions();
    }

    @Override
    public List<AGCrossSelling2Action> getUnfinishedActions() {
        // Returns the live list, so changes made by callers affect what is later saved and
        // executed.
        return unfinishedActions;
    }

    @Override
    public void start() {
        executeOrScheduleActions();
    }

    private void executeOrScheduleActions() {
        for (AGCrossSelling2Action action: unfinishedActions) {
            executeOrScheduleAction(action);
        }
    }

    @Override
    public void parseActionsFromServerResponse(AbstractMap<String, Object> serverResponse) {
        // Removal runs first, so a response carrying both a removal identifier and a new action
        // drops the old entry before the duplicate check.
        processActionsRemovalFromResponse(serverResponse);
        if (serverResponse.containsKey(AGCrossSelling2Keys.ATTR_IAM)) {
            AGCrossSelling2Action action = createActionFromSettings((AbstractMap<String, Object>) serverResponse.get(AGCrossSelling2Keys.ATTR_IAM));
            // Duplicates are detected with List.contains, so the action's equals decides what
            // counts as already present.
            if (action != null && actionDoesntExistAlready(action)) {
                unfinishedActions.add(action);
                // Saved before execution starts, so the new action is on disk even when it runs at
                // once.
                savePendingActions();
                if (shouldExecuteActionsImmediatelyAfterServerResponse()) {
                    executeOrScheduleAction(action);
                }
            }
        }
    }

    private void processActionsRemovalFromResponse(AbstractMap<String, Object> serverResponse) {
        if (serverResponse.containsKey(AGCrossSelling2Keys.ATTR_IAM_REMOVE)) {
            Long actionIdentifierToRemove = GSONUtils.getLongFromMap(serverResponse, AGCrossSelling2Keys.ATTR_IAM_REMOVE);
            // indexToRemove counts the entries before the match, e.g. a match on the third entry
            // leaves it at 2; removal waits until after the loop because removing inside a
            // for-each would throw ConcurrentModificationException.
            int indexToRemove = 0;
            boolean found = false;
            for (AGCrossSelling2Action agCrossSelling2Action: unfinishedActions) {
                if (agCrossSelling2Action.getIdentifier().equals(actionIdentifierToRemove)) {
                    // Only the first action with the matching identifier is invalidated and
                    // removed.
                    agCrossSelling2Action.invalidate();
                    found = true;
                    break;
                }
                indexToRemove++;
            }

            if (found) {
                unfinishedActions.remove(indexToRemove);
                savePendingActions();
            }

        } else {
            return;
        }
    }


    private AGCrossSelling2Action createActionFromSettings(AbstractMap<String, Object> settings) {
        return AGCrossSelling2ActionFactory.ActionFromSettingsAndWithDelegate(settings, this);
    }

    private void executeOrScheduleAction(AGCrossSelling2Action action) {
        // Actions already executing or scheduled are skipped, which is what keeps repeated start
        // calls or responses from launching one twice.
        if (!isActionCurrentlyBeingExecutedOrScheduled(action)) {
            // Begin triggers run now, Delay and DelayAndRepeat run after the trigger delay, and
            // any other trigger type stays in the list without being run.
            if (shouldActionBeExecutedNow(action)) {
                executeActionNow(action);

            } else if (shouldActionBeExecutedAtALaterTime(action)) {
                executeActionAfterDelay(action, action.getTriggerDelay());
            }
        }
    }

    private void executeActionAfterDelay(AGCrossSelling2Action action, Long triggerDelay) {
        action.executeAfterDelay(triggerDelay);
    }

    private boolean shouldActionBeExecutedAtALaterTime(AGCrossSelling2Action action) {
        // A trigger delay of -1 keeps a delayed action from being scheduled at all.
        return (action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeDelay || action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeDelayAndRepeat) && action.getTriggerDelay().longValue() != -1;
    }

    private void executeActionNow(AGCrossSelling2Action action) {
        action.execute();
    }

    private boolean shouldActionBeExecutedNow(AGCrossSelling2Action action) {
        return action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeBegin;
    }

    private boolean isActionCurrentlyBeingExecutedOrScheduled(AGCrossSelling2Action action) {
        return action.isExecuting() || action.isScheduled();
    }


    private boolean shouldExecuteActionsImmediatelyAfterServerResponse() {
        // Always true, so every newly added action is executed or scheduled as soon as it is
        // parsed.
        return true;
    }

    private void savePendingActions() {
        List<AbstractMap<String, Object>> unfinishedActionsSettings = new ArrayList<>();
        for (AGCrossSelling2Action unfinishedAction : unfinishedActions) {
            unfinishedActionsSettings.add(unfinishedAction.getSerializableState());
        }
        String unfinishedActionsAsString = AGCrossSelling2Gson.getSingleton().toJson(unfinishedActionsSettings);
        FileUtils.saveStringToFileWithName(unfinishedActionsAsString, AGCrossSelling2Utils.AGCS2_ACTIONS_FILENAME);
    }

    private void loadUnfinishedActions() {
        String unfinishedActionsAsString = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_ACTIONS_FILENAME);

        if (unfinishedActionsAsString != null) {
            // Each saved entry goes back through the same factory used for server responses;
            // entries for which it returns null are dropped and vanish from the file at the next
            // save.
            List<AbstractMap<String, Object>> actionsSavedSettings = AGCrossSelling2Gson.getSingleton().fromJson(unfinishedActionsAsString, List.class);
            if (actionsSavedSettings != null) {
                for (AbstractMap<String, Object> actionSavedSettings : actionsSavedSettings) {
                    AGCrossSelling2Action action = createActionFromSettings(actionSavedSettings);
                    if (action != null) {
                        unfinishedActions.add(action);
                    }
                }
            }
        }
    }

    private boolean actionDoesntExistAlready(AGCrossSelling2Action action) {
        return !(unfinishedActions.contains(action));
    }

    @Override
    public void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier) {
        // A non-repeating action is removed at once; a DelayAndRepeat action stays until
        // timesExecuted exceeds triggerRepeatN, e.g. with triggerRepeatN 3 it is removed when
        // timesExecuted reaches 4, and until then it is rescheduled.
        if (shouldRemoveActionAfterFinished(action)) {
            unfinishedActions.remove(action);
        } else if (shouldActionBeRepeated(action)) {
            executeActionAfterRepeatDelay(action);
        }
        // Saved in every branch, so the file also records updated state of actions that stay in
        // the list.
        savePendingActions();
        // Type and trigger type are sent as enum ordinals, so reordering those enum constants
        // changes the numbers the delegate receives.
        delegate.get().actionDidFinishWithTypeandIdentifierwithButton((long)action.getType().ordinal(), action.getIdentifier(), buttonIdentifier, (long)action.getTriggerType().ordinal());
    }

    private void executeActionAfterRepeatDelay(AGCrossSelling2Action action) {
        Long actionRepeatDelay = action.getTriggerRepeatDelay();
        // A repeat delay of zero or less leaves the action in the list without scheduling another
        // run.
        if (actionRepeatDelay > 0) {
            executeActionAfterDelay(action, actionRepeatDelay);
        }
    }

    private boolean shouldActionBeRepeated(AGCrossSelling2Action action) {
        return action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeDelayAndRepeat;
    }

    private boolean shouldRemoveActionAfterFinished(AGCrossSelling2Action action) {
        boolean isActionDelayAndRepeat = action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeDelayAndRepeat;
        return (!isActionDelayAndRepeat || action.getTimesExecuted().longValue() > action.getTriggerRepeatN().longValue());
    }

    @Override
    public void actionfinishedAndDelayedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier) {
        // Unlike the finished callback, the action is neither removed nor rescheduled here; it is
        // only persisted and reported.
        savePendingActions();
        delegate.get().actionDidFinishWithTypeandIdentifierwithButton((long)action.getType().ordinal(), action.getIdentifier(), buttonIdentifier, (long)action.getTriggerType().ordinal());
    }

    public void reset() {
        // Only the file is deleted; the in-memory list keeps its actions and is written back at
        // the next save.
        FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_ACTIONS_FILENAME);
    }

}
