package xyz.raldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RaldaVelNativeBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(RaldaVelNativeBridge.PREFS_NAME, Context.MODE_PRIVATE);
    private final ShadowApplication shadowApp = shadowOf(app);
    private RaldaVelNativeBridge bridge;

    @Before
    public void launchApp() throws Exception {
        bridge = AppHost.bridge(AppHost.launch(null).get());
    }

    @Test
    public void setPushTopicStoresTrimmedTopicResetsStateOnChangeAndStartsService() {
        prefs.edit().putLong(RaldaVelPushService.KEY_LAST_SEEN_TS, 5L)
                .putString(RaldaVelPushService.KEY_PROCESSED_IDS, "a,b").commit();
        long before = System.currentTimeMillis() / 1000L;

        bridge.setPushTopic("  alice ");

        assertEquals("alice", prefs.getString(RaldaVelNativeBridge.KEY_PUSH_TOPIC, null));
        assertTrue(prefs.getLong(RaldaVelPushService.KEY_LAST_SEEN_TS, 0L) >= before);
        assertEquals("", prefs.getString(RaldaVelPushService.KEY_PROCESSED_IDS, null));
        Intent started = shadowApp.getNextStartedService();
        assertEquals(RaldaVelPushService.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", started.getStringExtra("topic"));

        // The same topic again keeps the state but still asks for the service.
        prefs.edit().putLong(RaldaVelPushService.KEY_LAST_SEEN_TS, 5L).commit();
        bridge.setPushTopic("alice");
        assertEquals(5L, prefs.getLong(RaldaVelPushService.KEY_LAST_SEEN_TS, 0L));
        assertEquals("alice", shadowApp.getNextStartedService().getStringExtra("topic"));
    }

    @Test
    public void nullOrBlankTopicChangesNothing() {
        bridge.setPushTopic("alice");
        shadowApp.clearStartedServices();

        bridge.setPushTopic(null);
        bridge.setPushTopic("   ");

        assertEquals("alice", bridge.getPushTopic());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void getPushTopicIsEmptyUntilATopicIsSet() {
        assertEquals("", bridge.getPushTopic());
        bridge.setPushTopic("alice");
        assertEquals("alice", bridge.getPushTopic());
    }

    @Test
    public void clearAllNotificationsRemovesPostedNotifications() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(1, new Notification());
        manager.notify(2, new Notification());

        bridge.clearAllNotifications();

        assertEquals(0, shadowOf(manager).size());
    }
}
