package xyz.raldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ntfy.NtfyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The push service as the app starts it, against the ntfy stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RaldaVelPushServiceTest {
    private final NotificationManager notifications =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private HttpServer server;
    private MainActivity activity;
    private ServiceController<RaldaVelPushService> service;

    @Before
    public void startAppAgainstStandIn() throws Exception {
        server = NtfyServer.start(0);
        AppHost.setServerUrl(serverUrl());
        activity = AppHost.launch(null).get();
        AppHost.bridge(activity).setPushTopic("alice");
        service = AppHost.startRequestedService();
    }

    @After
    public void stop() {
        service.destroy();
        server.stop(0);
    }

    @Test
    public void publishedMessageBecomesOneNotificationThatOpensNotificationsAndReachesPage() throws Exception {
        publish("alice", "Payout", "Your payout was sent");

        List<Notification> shown = waitForNotifications(1);
        assertEquals(1, shown.size());
        assertEquals("Payout", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your payout was sent", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/notifications", tap.getStringExtra("target_route"));
        String script = AppHost.webView(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("\"message\":\"Your payout was sent\""));

        publish("t2p_broadcast_all", "News", "For everyone");
        assertEquals(2, waitForNotifications(2).size());
    }

    @Test
    public void messageSeenBeforeRestartIsNotShownAgain() throws Exception {
        publish("alice", "Old", "seen once");
        waitForNotifications(1);
        notifications.cancelAll();

        service.destroy();
        AppHost.bridge(activity).setPushTopic("alice");
        service = AppHost.startRequestedService();
        // The stream replays "Old" first; the marker behind it shows that it was read.
        publish("alice", "Marker", "after restart");

        List<Notification> shown = waitForNotifications(1);
        assertEquals(1, shown.size());
        assertEquals("Marker", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pollDeliversNewTopicsMessagesAfterTopicChange() throws Exception {
        AppHost.bridge(activity).setPushTopic("bob");
        publish("bob", "Hello Bob", "new topic");

        List<Notification> shown = waitForNotifications(1);
        assertEquals("Hello Bob", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void publish(String topic, String title, String message) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + "/ntfy/" + topic).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Title", title);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
    }

    /** Runs the main looper until at least count notifications show, for up to 45 seconds. */
    private List<Notification> waitForNotifications(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 45_000;
        while (shadowOf(notifications).size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(shadowOf(notifications).getAllNotifications());
    }
}
