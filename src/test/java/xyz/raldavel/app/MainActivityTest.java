package xyz.raldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVER = "http://localhost:8080";

    @Before
    public void pointAtThisMachine() {
        AppHost.setServerUrl(SERVER);
    }

    @Test
    public void launchShowsWebLayerAtServerUrlWithBridge() throws Exception {
        MainActivity activity = AppHost.launch(null).get();

        assertEquals(SERVER + "/", AppHost.webView(activity).getLastLoadedUrl());
        assertTrue(AppHost.webView(activity).getJavascriptInterface("RaldaVelNative") instanceof RaldaVelNativeBridge);
    }

    @Test
    public void targetRouteIsLoadedAtCreationAndOnNewIntent() throws Exception {
        assertEquals(SERVER + "/notifications",
                AppHost.webView(AppHost.launch("/notifications").get()).getLastLoadedUrl());

        ActivityController<MainActivity> controller = AppHost.launch(null);
        controller.newIntent(new Intent().putExtra("target_route", "/notifications"));
        assertEquals(SERVER + "/notifications", AppHost.webView(controller.get()).getLastLoadedUrl());

        // A new intent without a route leaves the page where it is.
        controller.newIntent(new Intent());
        assertEquals(SERVER + "/notifications", AppHost.webView(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void pushWithQuoteAndNewlineReachesPageAsOneWellFormedDispatch() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        String message = "He said \"paid\"\nthen left \\ ');";

        Thread serviceThread = new Thread(() -> activity.dispatchNativePushToWeb("Payout", message, 5));
        serviceThread.start();
        serviceThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        String script = AppHost.webView(activity).getLastEvaluatedJavascript();
        String prefix = "window.dispatchEvent(new CustomEvent('raldavelNativePush', {detail: ";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("}))"));
        JSONObject detail = new JSONObject(script.substring(prefix.length(), script.length() - 2));
        assertEquals("Payout", detail.getString("title"));
        assertEquals(message, detail.getString("message"));
        assertEquals(5, detail.getInt("priority"));
    }
}
