/*
 * Stand-in for the JPush client SDK's JPushInterface (cn.jpush.android.api), which no registry serves.
 * There is no push service here: this class keeps what the app sets (tags, alias, push time, silence
 * time, the stopped state) in its own SharedPreferences, and deliverNotificationOpened sends the
 * broadcast the push service sends when the user taps a notification, to the app's receivers.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** Preferences file and keys where the settings are kept. */
    public static final String PREFS = "jpush_stand_in";
    public static final String KEY_TAGS = "tags";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_PUSH_DAYS = "push_days";
    public static final String KEY_PUSH_START_HOUR = "push_start_hour";
    public static final String KEY_PUSH_END_HOUR = "push_end_hour";
    public static final String KEY_SILENCE = "silence";
    public static final String KEY_STOPPED = "stopped";
    public static final String KEY_INITED = "inited";

    private static final SparseArray<BasicPushNotificationBuilder> builders = new SparseArray<>();

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        prefs(context).edit().putBoolean(KEY_INITED, true).apply();
    }

    /** Days of the week (0 = Sunday) and hours in which notifications show; null days means every day. */
    public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
        SharedPreferences.Editor e = prefs(context).edit();
        if (weekDays == null) {
            e.remove(KEY_PUSH_DAYS);
        } else {
            Set<String> days = new HashSet<>();
            for (Integer d : weekDays) {
                days.add(String.valueOf(d));
            }
            e.putStringSet(KEY_PUSH_DAYS, days);
        }
        e.putInt(KEY_PUSH_START_HOUR, startHour).putInt(KEY_PUSH_END_HOUR, endHour).apply();
    }

    /** Kept as "startHour:startMinute-endHour:endMinute". */
    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        prefs(context).edit().putString(KEY_SILENCE,
                startHour + ":" + startMinute + "-" + endHour + ":" + endMinute).apply();
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        SharedPreferences.Editor e = prefs(context).edit();
        // null leaves the value as it was; an empty value clears it
        if (alias != null) {
            e.putString(KEY_ALIAS, alias);
        }
        if (tags != null) {
            e.putStringSet(KEY_TAGS, new HashSet<>(tags));
        }
        e.apply();
    }

    public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
        synchronized (builders) {
            builders.put(builderId, builder);
        }
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).apply();
    }

    /**
     * Does what the push service does when the user opens a notification whose custom fields are
     * extrasJson: broadcasts ACTION_NOTIFICATION_OPENED with EXTRA_EXTRA to the app's own receivers.
     * A stopped push delivers nothing. Returns whether the broadcast was sent.
     */
    public static boolean deliverNotificationOpened(Context context, String extrasJson) {
        if (isPushStopped(context)) {
            return false;
        }
        Intent intent = new Intent(ACTION_NOTIFICATION_OPENED);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_EXTRA, extrasJson);
        context.sendBroadcast(intent);
        return true;
    }
}
