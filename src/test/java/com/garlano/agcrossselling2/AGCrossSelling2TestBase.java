/*
 * Shared base for the SDK tests. Before each test it builds a fresh Robolectric activity, and
 * after each test it stops any TapServer. Helpers start a server with an optional campaign and
 * point AGCS2_REMOTE_URL at it, start the SDK, run both loopers until the server has gone quiet,
 * and search a dialog's view tree for views and texts.
 */
package com.garlano.agcrossselling2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tapserver.TapServer;

/**
 * Runs the SDK as the host joins it, against the tap server replacement on loopback. The SDK keeps
 * its looper and manager in static fields, so each test, and each simulated restart, clears them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AGCrossSelling2TestBase {
    protected TapServer server;
    protected Activity activity;

    @Before
    public void clearSdk() throws Exception {
        restartSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected void startServer(String campaign) throws Exception {
        // Port 0 leaves the choice of port to the server, and getUrl gives the address the SDK
        // must use.
        server = new TapServer(0, campaign);
        AGCrossSelling2Utils.AGCS2_REMOTE_URL = server.getUrl();
    }

    protected void start(boolean push) {
        // The first argument, 7, is what the pings tests expect in "a".
        AGCrossSelling2.start(7, push, AGCrossSelling2.AGCrossSelling2Store.AGCS2_GOOGLE_STORE, activity, "1234");
    }

    /** Ends the SDK as the end of its process would; its files stay */
    protected void restartSdk() throws Exception {
        Looper looper = (Looper) staticField("agcsLooper").get(null);
        if (looper != null) {
            looper.quit();
        }
        staticField("agcsLooper").set(null, null);
        staticField("manager").set(null, null);
    }

    private static Field staticField(String name) throws Exception {
        Field field = AGCrossSelling2.class.getDeclaredField(name);
        // setAccessible lets the tests read and write these fields whatever their access.
        field.setAccessible(true);
        return field;
    }

    /** Runs the SDK's looper and the main looper until nothing new reaches the server for a while */
    protected List<Map<String, String>> settle() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        // Starting at -1 means the first round always counts as a change and starts the quiet
        // period.
        int seen = -1;
        // Stops after 10 s at most, or once the ping count has not changed for 400 ms. For
        // example, if the last ping arrives 1 s in, the loop ends about 1.4 s in.
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 400) {
            // Read again each round, because the field may be set only after the SDK has started.
            Looper looper = (Looper) staticField("agcsLooper").get(null);
            if (looper != null) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            int count = server == null ? 0 : server.getPings().size();
            if (count != seen) {
                seen = count;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        // Returns every ping since the server started, not only the pings since the last call.
        return server == null ? new ArrayList<Map<String, String>>() : server.getPings();
    }

    protected static List<String> types(List<Map<String, String>> pings) {
        List<String> types = new ArrayList<>();
        for (Map<String, String> ping : pings) {
            types.add(ping.get("p"));
        }
        return types;
    }

    protected static Map<String, String> last(List<Map<String, String>> pings) {
        return pings.get(pings.size() - 1);
    }

    /** The texts of every text view (buttons included) of a dialog */
    protected static List<String> texts(Dialog dialog) {
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // Only shown views count, so hidden buttons are left out.
            if (view instanceof TextView && view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    protected static <T extends View> T find(Dialog dialog, Class<T> type, String text) {
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        for (View view : views) {
            // With a null text, the first view of the type in tree order is returned. With a text,
            // any matching-type view is cast to TextView, so the type must be a TextView.
            if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    private static void collect(View view, List<View> views) {
        // A parent comes before its children.
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
