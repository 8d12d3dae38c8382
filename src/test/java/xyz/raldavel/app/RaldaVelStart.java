package xyz.raldavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start here (see README): not a test, so the test run skips it. It does the host's
 * part against the server given by -Dserver, with the topic -Dtopic, for -Dseconds seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class RaldaVelStart {
    @Test
    public void run() throws Exception {
        AppHost.setServerUrl(System.getProperty("server", "http://127.0.0.1:8080"));
        ActivityController<MainActivity> controller = AppHost.launch(null);
        ShadowWebView page = AppHost.webView(controller.get());
        System.out.println("page loads: " + page.getLastLoadedUrl());

        AppHost.bridge(controller.get()).setPushTopic(System.getProperty("topic", "alice"));
        ServiceController<RaldaVelPushService> service = AppHost.startRequestedService();

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Set<Notification> printed = new HashSet<>();
        Notification newest = null;
        String lastScript = null;
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                // Each dispatch is a new string, so two equal pushes still print twice.
                if (page.getLastEvaluatedJavascript() != lastScript) {
                    lastScript = page.getLastEvaluatedJavascript();
                    System.out.println("page runs: " + lastScript);
                }
            }
            List<Notification> shown = new ArrayList<>(shadowOf(manager).getAllNotifications());
            shown.sort(Comparator.comparingLong(notification -> notification.when));
            for (Notification notification : shown) {
                if (printed.add(notification)) {
                    newest = notification;
                    System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                            + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(100);
        }

        if (newest != null) {
            controller.newIntent(shadowOf(newest.contentIntent).getSavedIntent());
            System.out.println("tapped the newest notification; page loads: " + page.getLastLoadedUrl());
        }
        service.destroy();
    }
}
