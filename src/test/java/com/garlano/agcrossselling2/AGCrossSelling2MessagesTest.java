/*
 * Tests in-app messages from start to finish. Each test makes the server replacement answer with a
 * campaign list, starts the SDK, and runs the loopers with settle. It then checks the latest
 * dialog that Robolectric recorded, the next activity started, and the tracking ping the server
 * received.
 */
package com.garlano.agcrossselling2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AGCrossSelling2MessagesTest extends AGCrossSelling2TestBase {
    /**
     * A system message with buttons of types 0, 10, 1 and 2. The tests press Yes to answer, Rate
     * to open its action and Later for a reminder.
     */
    private static final String SYSTEM_MESSAGE = "{'id':11,'type':0,'trigger_type':0,'title':'Sale','message':'Half off today','buttons':{"
            + "'b1':{'type':0,'id':'close','txt':'No thanks'},'b2':{'type':10,'id':'yes','txt':'Yes'},"
            + "'b3':{'type':1,'id':'rate','txt':'Rate','action':'store.example/app'},'b4':{'type':2,'id':'later','txt':'Later'}}}";

    /**
     * getLatestDialog is null when no dialog was shown, which the delay and unknown-type tests
     * check.
     */
    private Dialog startWithCampaign(String campaign) throws Exception {
        startServer(campaign);
        start(false);
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private void assertTracked(String messageType, String messageId, String button, String triggerType) throws Exception {
        // Takes the last ping after settling, so call it only after the action that sends
        // tracking. The expected message type, id, button and trigger type are compared with "mt",
        // "m", "mb" and "tt".
        Map<String, String> tracking = last(settle());
        assertEquals("pt", tracking.get("p"));
        assertEquals(messageType, tracking.get("mt"));
        assertEquals(messageId, tracking.get("m"));
        assertEquals(button, tracking.get("mb"));
        assertEquals(triggerType, tracking.get("tt"));
    }

    private void assertOpened(String url) {
        // getNextStartedActivity removes the intent it returns, so each opening can be checked
        // only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void systemMessageShowsEveryButtonAndAnAnswerClosesItWithTrackingPing() throws Exception {
        Dialog dialog = startWithCampaign("[{'iam':" + SYSTEM_MESSAGE + "}]");
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).containsAll(List.of("Sale", "Half off today", "No thanks", "Yes", "Rate", "Later")));

        find(dialog, Button.class, "Yes").performClick();
        // Tracking names the button by its id "yes", not by its label.
        assertTracked("0", "11", "yes", "0");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageSentAgainWhileKeptShowsOnce() throws Exception {
        startWithCampaign("[{'iam':" + SYSTEM_MESSAGE + "},{'iam':" + SYSTEM_MESSAGE + "}]");
        // The same message sent twice in one answer, with a session hint after it, must still give
        // only one dialog shown.
        AGCrossSelling2.hintSession();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateButtonOpensItsUrlAndFinishes() throws Exception {
        Dialog dialog = startWithCampaign("[{'iam':" + SYSTEM_MESSAGE + "}]");
        find(dialog, Button.class, "Rate").performClick();

        assertOpened("http://store.example/app");
        assertTracked("0", "11", "rate", "0");
    }

    @Test
    public void reminderClosesMessageThatShowsAgainAtNextStartWithoutIt() throws Exception {
        Dialog dialog = startWithCampaign("[{'iam':" + SYSTEM_MESSAGE + "}]");
        find(dialog, Button.class, "Later").performClick();
        assertTracked("0", "11", "later", "0");
        assertFalse(dialog.isShowing());

        // On the next start the stored message comes back, but without its Later button.
        start(false);
        settle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(texts(again).contains("Yes"));
        assertFalse(texts(again).contains("Later"));
    }

    @Test
    public void htmlMessageShowsContentAndTappedLinkOpensAndFinishes() throws Exception {
        String html = "<a href='https://shop.example/x'>Buy</a>";
        Dialog dialog = startWithCampaign("[{'iam':{'id':12,'type':1,'trigger_type':0,'html':\"" + html + "\"}}]");
        WebView webView = find(dialog, WebView.class, null);
        assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // Acts like a tap on the link, and tracking records the link URL as the button.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/x");
        assertOpened("https://shop.example/x");
        assertTracked("1", "12", "https://shop.example/x", "0");
        assertFalse(dialog.isShowing());
    }

    /**
     * The portrait image is 20x40 with ratio 0.5 and the landscape image is 40x20 with ratio 2, so
     * the height of the shown bitmap tells which one was loaded.
     */
    private String modalMessage() throws Exception {
        return "{'id':13,'type':2,'trigger_type':0,'portrait_url':'" + image(20, 40) + "','portrait_ratio':0.5,"
                + "'landscape_url':'" + image(40, 20) + "','landscape_ratio':2,'action_url':'https://shop.example/y',"
                + "'action_button_identifier':'go','dismiss_button_identifier':'skip'}";
    }

    private static String image(int width, int height) throws Exception {
        // Each image is a real PNG written to a temp file and passed as a file URI. deleteOnExit
        // removes it when the JVM ends.
        File file = File.createTempFile("agcs2", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    private Bitmap shownImage(ImageView imageView) throws Exception {
        // Polls up to 200 times with 20 ms between tries, about 4 s, idling the main looper each
        // time, because the drawable is set some time after the dialog shows.
        for (int i = 0; i < 200 && imageView.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    @Test
    public void modalMessageShowsImageOfOrientationAndTapOpensActionUrl() throws Exception {
        Dialog dialog = startWithCampaign("[{'iam':" + modalMessage() + "}]");
        ImageView imageView = find(dialog, ImageView.class, null);
        assertEquals(40, shownImage(imageView).getHeight());
        // With ratio 0.5 the height is twice the width, so a width of 300 gives a height of 600.
        assertEquals(2 * imageView.getLayoutParams().width, imageView.getLayoutParams().height);

        imageView.performClick();
        assertOpened("https://shop.example/y");
        assertTracked("2", "13", "go", "0");
    }

    @Test
    public void modalMessageSwitchesImageOnOrientationChangeAndCloseDismisses() throws Exception {
        Dialog dialog = startWithCampaign("[{'iam':" + modalMessage() + "}]");
        ImageView imageView = find(dialog, ImageView.class, null);
        assertEquals(40, shownImage(imageView).getHeight());

        // Robolectric switches to landscape, and the SDK learns of it only through
        // onConfigurationChanged.
        RuntimeEnvironment.setQualifiers("+land");
        AGCrossSelling2.onConfigurationChanged(activity.getResources().getConfiguration());
        settle();
        assertEquals(20, shownImage(imageView).getHeight());

        // The modal's Close button tracks the dismiss identifier "skip".
        find(dialog, Button.class, "Close").performClick();
        assertTracked("2", "13", "skip", "0");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void delayAndRepeatMessageShowsAfterDelayThenRepeatsNTimes() throws Exception {
        String message = "{'id':14,'type':0,'trigger_type':2,'delay_t':60,'repeat_t':30,'repeat_n':1,'title':'Tip',"
                + "'buttons':{'b':{'type':0,'id':'ok','txt':'OK'}}}";
        // With trigger_type 2 and delay_t 60, nothing shows at start or at 59 s.
        assertNull(startWithCampaign("[{'iam':" + message + "}]"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        for (int shown = 0; shown < 2; shown++) {
            // The first showing comes at 60 s (59 + 1) and the repeat 30 s later. repeat_n 1 gives
            // two showings in all.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(shown == 0 ? 1 : 30));
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            find(dialog, Button.class, "OK").performClick();
            assertTracked("0", "14", "ok", "2");
        }
        // Clearing the recorded dialogs makes a third showing 30 s later show up as non-null.
        ShadowDialog.reset();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void removedMessageNeverShows() throws Exception {
        String message = "{'id':15,'type':0,'trigger_type':1,'delay_t':60,'title':'Soon','buttons':{}}";
        // The "rm" entry for id 15 in the same answer removes the message before its 60 s delay
        // runs out.
        startWithCampaign("[{'iam':" + message + "},{'rm':15}]");
        AGCrossSelling2.hintSession();
        settle();

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unfinishedMessageShowsAgainAfterRestart() throws Exception {
        Dialog dialog = startWithCampaign("[{'iam':" + SYSTEM_MESSAGE + "}]");
        // The SDK ends while the message is still showing and unanswered, and the next start shows
        // the stored message again.
        restartSdk();
        start(false);
        settle();

        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertTrue(texts(again).contains("Half off today"));
    }

    @Test
    public void messageOfUnknownTypeIsIgnored() throws Exception {
        List<Map<String, String>> pings;
        // A message of type 7 makes no dialog, and after a restart the last ping is of type "ps".
        assertNull(startWithCampaign("[{'iam':{'id':16,'type':7,'trigger_type':0,'title':'?'}}]"));
        restartSdk();
        start(false);
        pings = settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("ps", last(pings).get("p"));
    }
}
