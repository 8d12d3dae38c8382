/*
 * Runs a background service that pulls messages for the stored topic from the configured push
 * server and shows each new one as a high-priority system notification. It also forwards each
 * message to the registered MainActivity, if there is one. Once started, two threads run: one
 * holds an SSE stream on the topic plus a broadcast topic, and the other polls the topic every 30
 * seconds. Both feed handleNotificationPayload, which filters by a persisted last-seen time and a
 * persisted id list kept in the preferences shared with RaldaVelNativeBridge.
 */
package xyz.raldavel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Background service that listens to an ntfy SSE stream and periodically polls for
 * unread messages, showing them as system notifications with sound and vibration.
 */
public class RaldaVelPushService extends Service {
    private static final String TAG = "Train2PayPushService";
    public static final String CHANNEL_ALERTS_ID = "t2p_alerts";
    public static final String CHANNEL_ALERTS_NAME = "RaldaVel Alerts";
    public static final String CHANNEL_SYNC_ID = "t2p_sync";
    public static final String CHANNEL_SYNC_NAME = "RaldaVel Background Service";
    private static final int SYNC_NOTIFICATION_ID = 1001;

    public static final String KEY_LAST_SEEN_TS = "last_seen_notif_ts";
    public static final String KEY_PROCESSED_IDS = "processed_notif_ids";

    /**
     * Static, so the service reaches the activity without a binding; while it is null, messages
     * are only shown as notifications.
     */
    private static MainActivity activeActivity = null;

    public static void setActiveActivity(MainActivity activity) {
        activeActivity = activity;
    }

    /**
     * onStartCommand runs on every startService call, so this flag is what keeps the listener
     * threads from being started twice.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * In-memory cache of ids seen by this service instance, checked before the persisted list.
     */
    private final Set<String> processedMessageIds = new HashSet<>();
    private Thread sseThread;
    private Thread pollThread;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void clearAllNotifications(Context context) {
        if (context == null) return;
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.cancelAll();
        } catch (Exception e) {
            Log.w(TAG, "Failed to cancel notifications: " + e.getMessage());
        }
    }

    /**
     * Returns the last-seen time in seconds. On first use (stored 0) it writes the current time,
     * so the first stream or poll asks only for messages from now on.
     */
    private synchronized long getOrInitLastSeenTimestamp() {
        SharedPreferences prefs = getSharedPreferences(RaldaVelNativeBridge.PREFS_NAME, Context.MODE_PRIVATE);
        long ts = prefs.getLong(KEY_LAST_SEEN_TS, 0L);
        if (ts <= 0L) {
            ts = System.currentTimeMillis() / 1000L;
            prefs.edit().putLong(KEY_LAST_SEEN_TS, ts).apply();
            Log.i(TAG, "Initialized " + KEY_LAST_SEEN_TS + " to current time: " + ts);
        }
        return ts;
    }

    /**
     * Only moves the time forward: with 500 stored, ts 450 changes nothing while ts 600 stores
     * 600.
     */
    private synchronized void updateLastSeenTimestamp(long ts) {
        if (ts <= 0L) return;
        SharedPreferences prefs = getSharedPreferences(RaldaVelNativeBridge.PREFS_NAME, Context.MODE_PRIVATE);
        long current = prefs.getLong(KEY_LAST_SEEN_TS, 0L);
        if (ts > current) {
            prefs.edit().putLong(KEY_LAST_SEEN_TS, ts).apply();
        }
    }

    /**
     * Empty ids are never treated as processed. On a cache miss, it searches the persisted comma
     * list as text and caches the id on a hit.
     */
    private synchronized boolean isMessageAlreadyProcessed(String id) {
        if (id == null || id.isEmpty()) return false;
        if (processedMessageIds.contains(id)) return true;
        
        SharedPreferences prefs = getSharedPreferences(RaldaVelNativeBridge.PREFS_NAME, Context.MODE_PRIVATE);
        String idsStr = prefs.getString(KEY_PROCESSED_IDS, "");
        if (idsStr.contains(id)) {
            processedMessageIds.add(id);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the persisted list with the new id first and drops any earlier copy of it. The
     * oldest ids fall off past the cap; for example, stored "b,a,c" with id "a" gives "a,b,c".
     */
    private synchronized void markMessageProcessed(String id) {
        if (id == null || id.isEmpty()) return;
        processedMessageIds.add(id);
        
        SharedPreferences prefs = getSharedPreferences(RaldaVelNativeBridge.PREFS_NAME, Context.MODE_PRIVATE);
        String idsStr = prefs.getString(KEY_PROCESSED_IDS, "");
        String[] parts;
        if (idsStr.isEmpty()) {
            parts = new String[0];
        } else {
            parts = idsStr.split(",");
        }
        
        StringBuilder sb = new StringBuilder(id);
        // count includes the new id, so at most 99 older ids are kept, 100 in all.
        int count = 1;
        for (String part : parts) {
            if (!part.equals(id) && count < 100) {
                sb.append(",").append(part);
                count++;
            }
        }
        prefs.edit().putString(KEY_PROCESSED_IDS, sb.toString()).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
        try {
            // Removes any leftover notification posted under the sync id.
            NotificationManagerCompat.from(this).cancel(SYNC_NOTIFICATION_ID);
        } catch (Exception ignored) {}

        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raldavel:push_wakelock");
                // Not reference counted, so repeated acquire calls don't stack and a single
                // release frees the lock.
                wakeLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to acquire wake lock: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Drops any foreground state and its sync notification, so the service runs as a plain
            // started service.
            stopForeground(true);
            NotificationManagerCompat.from(this).cancel(SYNC_NOTIFICATION_ID);
        } catch (Exception ignored) {}

        if (wakeLock != null && !wakeLock.isHeld()) {
            // Timed acquire, so the lock lapses after 10 minutes even if it is never released. A
            // later start command reacquires it once it is no longer held.
            wakeLock.acquire(10 * 60 * 1000L); // 10 minutes
        }
        startPushListeners();
        // START_STICKY asks the system to recreate the service after it is killed. The topic comes
        // from preferences rather than the intent, so a restart without the original intent still
        // works.
        return START_STICKY;
    }

    private void startPushListeners() {
        // getAndSet lets only the first caller start the threads.
        if (isRunning.getAndSet(true)) return;

        sseThread = new Thread(() -> {
            while (isRunning.get()) {
                String topic = getStoredTopic();
                // With no topic yet, it waits 5 seconds and reads preferences again, picking up a
                // topic the bridge saves later.
                if (topic == null || topic.isEmpty()) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
                    continue;
                }

                HttpURLConnection conn = null;
                try {
                    long sinceTs = getOrInitLastSeenTimestamp();
                    // Subscribes to the user's topic and the shared broadcast topic in one stream,
                    // asking for messages since the last-seen time.
                    String streamUrl = getServerUrl(this) + "/ntfy/" + topic + ",t2p_broadcast_all/sse?since=" + sinceTs;
                    URL url = new URL(streamUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "text/event-stream");
                    conn.setRequestProperty("User-Agent", "RaldaVel-Android/1.0");
                    conn.setConnectTimeout(30000);
                    // If nothing arrives for 90 seconds, the read throws. The connection is then
                    // closed in finally, and the loop reconnects after the pause.
                    conn.setReadTimeout(90000);

                    int response = conn.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        while (isRunning.get() && (line = reader.readLine()) != null) {
                            // Only SSE data lines carry JSON; event-name and blank lines are
                            // skipped.
                            if (line.startsWith("data:")) {
                                String jsonData = line.substring(5).trim();
                                handleNotificationPayload(jsonData);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "SSE connection dropped, retrying in 5s: " + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }

                // The pause also follows a non-200 response or a normal stream end, so connection
                // attempts are spaced at least 5 seconds apart.
                try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
            }
        }, "T2P-SSE-Thread");
        sseThread.start();

        pollThread = new Thread(() -> {
            while (isRunning.get()) {
                // Sleeping first means the first poll comes 30 seconds after start; an interrupt
                // from onDestroy ends the loop.
                try { Thread.sleep(30000); } catch (InterruptedException e) { break; }
                
                String topic = getStoredTopic();
                if (topic == null || topic.isEmpty()) continue;

                pollUnreadMessages(topic);
            }
        }, "T2P-Poll-Thread");
        pollThread.start();
    }

    /**
     * Fetches messages for the topic since the last-seen time, read as one JSON object per line.
     * This covers only the user's topic, not the broadcast one. Failures are dropped and retried
     * on the next 30-second cycle.
     */
    private void pollUnreadMessages(String topic) {
        HttpURLConnection conn = null;
        try {
            long sinceTs = getOrInitLastSeenTimestamp();
            String pollUrl = getServerUrl(this) + "/ntfy/" + topic + "/json?poll=1&since=" + sinceTs;
            URL url = new URL(pollUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "RaldaVel-Android/1.0");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        handleNotificationPayload(line.trim());
                    }
                }
            }
        } catch (Exception e) {
            // Silently fail background polling
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void handleNotificationPayload(String jsonStr) {
        try {
            JSONObject obj = new JSONObject(jsonStr);
            String event = obj.optString("event", "");
            // Skips events other than "message", such as stream-open or keepalive events.
            if (!"message".equals(event)) return;

            String id = obj.optString("id", "");
            long msgTime = obj.optLong("time", 0L);

            long lastSeen = getOrInitLastSeenTimestamp();
            // Messages strictly older than the last-seen time are dropped, while same-second ones
            // pass and rely on the id check. A missing time (0) skips this check.
            if (msgTime > 0 && msgTime < lastSeen) {
                return;
            }

            // Check and mark under one lock, so a message arriving by both threads at once passes
            // only one of them.
            synchronized (this) {
                if (!id.isEmpty() && isMessageAlreadyProcessed(id)) {
                    return;
                }

                if (!id.isEmpty()) {
                    markMessageProcessed(id);
                }
            }
            // Advances the last-seen time, so later reconnects and polls ask only for newer
            // messages.
            if (msgTime > 0) {
                updateLastSeenTimestamp(msgTime);
            }

            String title = obj.optString("title", "RaldaVel Alert");
            String message = obj.optString("message", "");
            int priority = obj.optInt("priority", 3);

            showSystemNotification(id, title, message, priority);

            // Dispatch to WebView if running
            MainActivity activity = activeActivity;
            if (activity != null) {
                activity.dispatchNativePushToWeb(title, message, priority);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing notification JSON: " + e.getMessage());
        }
    }

    private void showSystemNotification(String id, String title, String message, int priority) {
        try {
            Intent tapIntent = new Intent(this, MainActivity.class);
            tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            tapIntent.putExtra("target_route", "/notifications");
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Using the current time as request code gives each notification its own
            // PendingIntent, so FLAG_UPDATE_CURRENT doesn't rewrite another notification's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), tapIntent, pendingFlags);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALERTS_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setGroup("xyz.raldavel.alerts")
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{0, 300, 150, 300})
                    .setLights(Color.parseColor("#6366F1"), 1000, 1000)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            // The same id maps to the same slot, replacing rather than duplicating a notification.
            // For example, a hash of -250123 gives -50123, then 50123, then 50124. Without an id,
            // the milliseconds mod 100000 are used.
            int notifId = (id != null && !id.isEmpty()) ? (Math.abs(id.hashCode() % 100000) + 1) : (int) (System.currentTimeMillis() % 100000L);
            manager.notify(notifId, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "Error displaying system notification: " + e.getMessage());
        }
    }

    private void createNotificationChannels() {
        // Channels exist from Android O on. There, the alert channel's importance, lights and
        // vibration take effect, while earlier versions use the builder's settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) return;

            NotificationChannel alertsChannel = new NotificationChannel(
                    CHANNEL_ALERTS_ID,
                    CHANNEL_ALERTS_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            alertsChannel.setDescription("Important notifications, account warnings, and payouts");
            alertsChannel.enableLights(true);
            alertsChannel.setLightColor(Color.parseColor("#6366F1"));
            alertsChannel.enableVibration(true);
            alertsChannel.setVibrationPattern(new long[]{0, 300, 150, 300});
            manager.createNotificationChannel(alertsChannel);

            try {
                // Deletes the sync channel, so the alerts channel is the only one this service
                // creates.
                manager.deleteNotificationChannel(CHANNEL_SYNC_ID);
            } catch (Exception ignored) {}
        }
    }

    private String getStoredTopic() {
        SharedPreferences prefs = getSharedPreferences(RaldaVelNativeBridge.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(RaldaVelNativeBridge.KEY_PUSH_TOPIC, "");
    }

    static String getServerUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RaldaVelNativeBridge.PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to DEFAULT_SERVER_URL when no server URL is stored.
        return prefs.getString(RaldaVelNativeBridge.KEY_SERVER_URL, RaldaVelNativeBridge.DEFAULT_SERVER_URL);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends both loops at their next check, and the interrupt wakes any
        // thread that is sleeping, which then returns.
        isRunning.set(false);
        if (sseThread != null) sseThread.interrupt();
        if (pollThread != null) pollThread.interrupt();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }
}
