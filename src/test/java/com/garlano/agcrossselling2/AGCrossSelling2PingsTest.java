/*
 * Checks which pings the SDK sends and with which attributes, reading them back as maps of query
 * keys in which "p" holds the ping type. The tests cover first and later starts, the rate limit on
 * session hints, goals, the push token, the OpenUDID, a matrix sent in an answer, and the on-disk
 * queue when the server is down, slow, unsuccessful or failing. Two tests use a JDK HttpServer on
 * a free loopback port instead, to control timing and status codes.
 */
package com.garlano.agcrossselling2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import tapserver.TapServer;

public class AGCrossSelling2PingsTest extends AGCrossSelling2TestBase {

    @Test
    public void firstStartSendsInitialPingThenSessionPingWithAssignedIdentity() throws Exception {
        startServer(null);
        start(false);
        List<Map<String, String>> pings = settle();

        assertEquals(Arrays.asList("pi", "ps"), types(pings));
        // The first ping has an empty "i". The session ping after it has "1001", a non-empty "dm"
        // and a "dt" of "1".
        assertEquals("", pings.get(0).get("i"));
        // 7 is the first argument that the test base passes to start.
        assertEquals("7", pings.get(0).get("a"));
        assertEquals("21", pings.get(0).get("s"));
        assertEquals("1001", pings.get(1).get("i"));
        assertFalse(pings.get(1).get("dm").isEmpty());
        assertEquals("1", pings.get(1).get("dt"));
    }

    @Test
    public void laterStartSendsUpdatePingOnlyWhenUserInfoChanged() throws Exception {
        startServer(null);
        start(false);
        settle();
        start(false);
        assertEquals("ps", last(settle()).get("p"));

        Locale before = Locale.getDefault();
        // A new default locale changes the user info, so the next start adds a ping of type "pu"
        // with "fr" and "FR".
        Locale.setDefault(Locale.FRANCE);
        try {
            start(false);
            Map<String, String> update = last(settle());
            assertEquals("pu", update.get("p"));
            assertEquals("fr", update.get("l"));
            assertEquals("FR", update.get("c"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void hintSessionPingsAtMostOncePerFifteenMinutes() throws Exception {
        startServer(null);
        start(false);
        settle();
        AGCrossSelling2.hintSession();
        AGCrossSelling2.hintSession();
        assertEquals(Arrays.asList("pi", "ps", "ps"), types(settle()));

        // Exactly 15 minutes later a hint is still refused and the count stays at 3. One more
        // millisecond and it is accepted, so the gap must be longer than 15 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        AGCrossSelling2.hintSession();
        assertEquals(3, settle().size());

        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        AGCrossSelling2.hintSession();
        assertEquals(Arrays.asList("pi", "ps", "ps", "ps"), types(settle()));
    }

    @Test
    public void reachedGoalPingsOncePerGoalAlsoAfterRestart() throws Exception {
        startServer(null);
        start(false);
        settle();
        AGCrossSelling2.reachedGoal(3);
        AGCrossSelling2.reachedGoal(3);
        List<Map<String, String>> pings = settle();
        assertEquals(Arrays.asList("pi", "ps", "pg"), types(pings));
        assertEquals("3", last(pings).get("gi"));

        restartSdk();
        start(false);
        settle();
        // Goal 3 is still remembered after the restart, so only goal 4 sends a ping.
        AGCrossSelling2.reachedGoal(3);
        AGCrossSelling2.reachedGoal(4);
        pings = settle();
        assertEquals(Arrays.asList("pi", "ps", "pg", "ps", "pg"), types(pings));
        assertEquals("4", last(pings).get("gi"));
    }

    @Test
    public void pushTokenGoesOutInTokenPingOnceIdentityIsKnown() throws Exception {
        startServer(null);
        assertEquals("", AGCrossSelling2.getPushToken());
        start(true);
        List<Map<String, String>> pings = settle();

        // The token ping comes last, and before start the token is "".
        assertEquals(Arrays.asList("pi", "ps", "pk"), types(pings));
        assertFalse(AGCrossSelling2.getPushToken().isEmpty());
        assertEquals(AGCrossSelling2.getPushToken(), last(pings).get("tk"));
        assertEquals("1001", last(pings).get("i"));
    }

    @Test
    public void openUDIDIsTheOneThePingsCarryAndIsKeptAcrossRestarts() throws Exception {
        startServer(null);
        assertEquals("", AGCrossSelling2.getOpenUDID());
        start(false);
        // The first ping's "u" is the OpenUDID, and getOpenUDID returns "" until then.
        String openUDID = settle().get(0).get("u");
        assertFalse(openUDID.isEmpty());
        assertEquals(openUDID, AGCrossSelling2.getOpenUDID());

        restartSdk();
        Locale before = Locale.getDefault();
        // The other locale makes this start differ from the saved info, and the last ping must
        // still carry the same "u".
        Locale.setDefault(Locale.GERMANY);
        try {
            start(false);
            assertEquals(openUDID, last(settle()).get("u"));
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(openUDID, AGCrossSelling2.getOpenUDID());
    }

    @Test
    public void matrixFromAnswerChangesAttributesAndItsIdGoesOutOnce() throws Exception {
        startServer("[{\"mx\":{\"data\":[{\"ps\":{\"lc\":0,\"to\":1}}],\"id\":9}}]");
        start(false);
        List<Map<String, String>> pings = settle();
        // The first session ping still has "lc" and no "to". The next one follows the matrix,
        // where 0 drops an attribute and 1 keeps it, and carries the matrix id 9 in "mx".
        assertTrue(pings.get(1).containsKey("lc"));
        assertFalse(pings.get(1).containsKey("to"));

        AGCrossSelling2.hintSession();
        Map<String, String> session = last(settle());
        assertFalse(session.containsKey("lc"));
        assertTrue(session.containsKey("to"));
        assertEquals("9", session.get("mx"));

        // After a restart "lc" is still dropped, so the matrix was stored. "mx" is gone because
        // its id went out once already.
        restartSdk();
        start(false);
        session = last(settle());
        assertEquals("ps", session.get("p"));
        assertFalse(session.containsKey("lc"));
        assertFalse(session.containsKey("mx"));
    }

    @Test
    public void pingsWaitOnDiskWhileServerIsDownAndGoOutInOrder() throws Exception {
        startServer(null);
        // The port is kept so a new server can come back at the same URL.
        int port = server.getPort();
        server.stop();
        start(false);
        // Queued while the initial ping is still out
        AGCrossSelling2.reachedGoal(2);
        settle();

        restartSdk();
        // A ping equal to a queued one (the same second's "ts") would be dropped as a duplicate
        Thread.sleep(1100);
        // AGCS2_REMOTE_URL still points at this port.
        server = new TapServer(port, null);
        start(false);
        List<Map<String, String>> pings = settle();
        assertEquals("pi", pings.get(0).get("p"));
        assertEquals("pg", pings.get(1).get("p"));
        assertEquals("2", pings.get(1).get("gi"));
        assertTrue(AGCrossSelling2.getOpenUDID().length() > 0);
    }

    @Test
    public void pingQueuedWhileAnotherIsOutIsOnDiskBeforeTheAnswer() throws Exception {
        final CountDownLatch answer = new CountDownLatch(1);
        final AtomicInteger answered = new AtomicInteger();
        // Holds every request until the latch opens, so the initial ping stays unanswered while
        // the goal ping is queued.
        HttpServer slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowServer.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"success\":\"true\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            answered.incrementAndGet();
        });
        slowServer.start();
        // The SDK points at the slow server and no TapServer is set, so settle finds no pings and
        // returns after 400 ms.
        AGCrossSelling2Utils.AGCS2_REMOTE_URL = "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/tap/tap.php";
        try {
            start(false);
            AGCrossSelling2.reachedGoal(2);
            settle();
            // What a restart would load while the initial ping is still out
            List<String> onDisk = new AGCrossSelling2ServerBridge(null).getUnprocessedURLs();
            assertEquals(2, onDisk.size());
            assertTrue(onDisk.get(0).contains("p=pi"));
            assertTrue(onDisk.get(1).contains("p=pg"));
        } finally {
            answer.countDown();
            // Opens the latch, then settles up to 100 times until both requests have been
            // answered, before stopping the server.
            for (int i = 0; i < 100 && answered.get() < 2; i++) {
                settle();
            }
            slowServer.stop(0);
        }
    }

    @Test
    public void unsuccessfulAnswerMakesLastPingGoOutOnceMore() throws Exception {
        // After an unsuccessful answer only the last ping goes out once more: the session ping
        // appears twice, and of goals 5 and 6 only goal 6 is repeated.
        startServer("[{\"success\":\"false\"},{\"success\":\"no\"},{},{\"success\":\"false\"}]");
        start(false);
        List<Map<String, String>> pings = settle();

        assertEquals(Arrays.asList("pi", "ps", "ps"), types(pings));

        // The resent goal ping keeps its goal id
        AGCrossSelling2.reachedGoal(5);
        AGCrossSelling2.reachedGoal(6);
        pings = settle();
        assertEquals(Arrays.asList("pi", "ps", "ps", "pg", "pg", "pg"), types(pings));
        assertEquals("6", last(pings).get("gi"));
    }

    @Test
    public void errorStatusOrNonJsonAnswerLeavesPingQueued() throws Exception {
        // Answers an error status (with a JSON body), then a body that isn't JSON, then an identity
        final String[] answers = {"{\"success\":\"true\"}", "unavailable", "{\"success\":\"true\",\"i\":5,\"dm\":\"m\",\"dt\":1}"};
        final List<String> received = new CopyOnWriteArrayList<>();
        HttpServer errorServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        errorServer.createContext("/", exchange -> {
            // Keeps only the value of "p" from each request's query.
            received.add(exchange.getRequestURI().getQuery().replaceAll(".*\\bp=(\\w+).*", "$1"));
            // The first request gets status 500 with a JSON body and the second gets 200 with
            // "unavailable". From the third request on, the answer is the identity.
            byte[] body = answers[Math.min(received.size() - 1, 2)].getBytes("UTF-8");
            exchange.sendResponseHeaders(received.size() == 1 ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        errorServer.start();
        AGCrossSelling2Utils.AGCS2_REMOTE_URL = "http://127.0.0.1:" + errorServer.getAddress().getPort() + "/tap/tap.php";
        try {
            start(false);
            settle();
            AGCrossSelling2.hintSession();
            settle();
            AGCrossSelling2.reachedGoal(1);
            settle();
        } finally {
            errorServer.stop(0);
        }
        // The initial ping goes out three times, after the 500, after the non-JSON body and for
        // the identity answer, and only then do the session and goal pings go out.
        assertEquals(Arrays.asList("pi", "pi", "pi", "ps", "pg"), received.subList(0, 5));
    }
}
