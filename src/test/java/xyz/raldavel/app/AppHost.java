package xyz.raldavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** Does the host's part and no more, as Android and the page would, for the tests and the start. */
final class AppHost {
    private AppHost() {}

    /** Sets the app's server URL setting, as a user pointing the app at this machine would. */
    static void setServerUrl(String serverUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences(RaldaVelNativeBridge.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(RaldaVelNativeBridge.KEY_SERVER_URL, serverUrl).commit();
    }

    /** Launches the activity that the manifest gives the launcher, with an optional target route. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(String targetRoute) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (targetRoute != null) {
            intent.putExtra("target_route", targetRoute);
        }
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
    }

    static ShadowWebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0));
    }

    /** The object that the activity registered for the page as "RaldaVelNative". */
    static RaldaVelNativeBridge bridge(Activity activity) {
        return (RaldaVelNativeBridge) webView(activity).getJavascriptInterface("RaldaVelNative");
    }

    /** Creates and starts the service that the app last asked for. */
    static ServiceController<RaldaVelPushService> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(RaldaVelPushService.class, intent).create().startCommand(0, 1);
    }
}
