package co.ronash.pushe;

import android.content.Context;
import android.content.SharedPreferences;

import co.ronash.pushe.job.creator.JobCreatorImpl;

import java.util.UUID;

/**
 * Stand-in for the Pushe push service client (co.ronash.pushe), which Maven Central does not
 * serve. Written for this project from its callers (ActivityMain, MainActivity, User): the device
 * gets an id once per install, kept in SharedPreferences with the notification on/off switch, and
 * initialize registers the first commit's JobCreatorImpl with android-job's JobManager.
 */
public class Pushe {

    private static final String PREFS = "pushe";
    private static final String KEY_ID = "pushe_id";
    private static final String KEY_NOTIFICATION = "notification_on";

    // Constructing it registers it with JobManager; once per process.
    private static JobCreatorImpl jobCreator;

    private Pushe() {
    }

    /**
     * showDialog asked the real client to offer a Google Play services update; this one needs none.
     */
    public static void initialize(Context context, boolean showDialog) {
        synchronized (Pushe.class) {
            if (jobCreator == null) {
                jobCreator = new JobCreatorImpl(context);
            }
        }
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_ID)) {
            prefs.edit().putString(KEY_ID, "pid_" + UUID.randomUUID()).apply();
        }
    }

    public static void setNotificationOn(Context context) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION, true).apply();
    }

    public static void setNotificationOff(Context context) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION, false).apply();
    }

    /**
     * Empty until initialize has run on this install.
     */
    public static String getPusheId(Context context) {
        return prefs(context).getString(KEY_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
