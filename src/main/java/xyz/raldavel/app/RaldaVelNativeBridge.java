/*
 * Exposes methods to JavaScript in a WebView so the web layer can set and read the push topic and
 * clear notifications. The topic and sync state live in the "raldavel_prefs" preferences, which
 * RaldaVelPushService also reads. Setting a topic stores it and then starts that service.
 */
package xyz.raldavel.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class RaldaVelNativeBridge {
    private static final String TAG = "Train2PayNativeBridge";
    public static final String PREFS_NAME = "raldavel_prefs";
    public static final String KEY_PUSH_TOPIC = "push_topic";
    public static final String KEY_SERVER_URL = "server_url";
    public static final String DEFAULT_SERVER_URL = "https://push-server.example";

    private final Context context;

    /**
     * Keeps the application context, so the bridge never holds an Activity alive.
     */
    public RaldaVelNativeBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public void setPushTopic(String topic) {
        // Null or blank topics are ignored, leaving the stored topic and the service untouched.
        if (topic == null || topic.trim().isEmpty()) {
            return;
        }

        Log.i(TAG, "Registering push topic from Web layer: " + topic);

        // Save to preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String oldTopic = prefs.getString(KEY_PUSH_TOPIC, "");

        // Only a changed topic resets the sync state. The last-seen time becomes now, in seconds,
        // and the processed-id list is emptied, so the new topic starts from the present instead
        // of replaying older messages.
        if (!topic.trim().equals(oldTopic)) {
            long nowTs = System.currentTimeMillis() / 1000L;
            prefs.edit()
                 .putString(KEY_PUSH_TOPIC, topic.trim())
                 .putLong(RaldaVelPushService.KEY_LAST_SEEN_TS, nowTs)
                 .putString(RaldaVelPushService.KEY_PROCESSED_IDS, "")
                 .apply();
        }

        // Start or update the background push service
        try {
            Intent serviceIntent = new Intent(context, RaldaVelPushService.class);
            serviceIntent.putExtra("topic", topic.trim());
            context.startService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start RaldaVelPushService: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void clearAllNotifications() {
        RaldaVelPushService.clearAllNotifications(context);
    }

    @JavascriptInterface
    public String getPushTopic() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_PUSH_TOPIC, "");
    }
}
