/*
 * Drives MainActivity and MyService for a chosen number of seconds, from settings given as system
 * properties. Each second it optionally calls StopService and advances the looper. It then prints
 * the six stored timers and any push not already printed. The loop ends early once the service
 * stops itself.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the hosts' part. Android launches MainActivity and runs MyService; the game
 * calls MainActivity.appExit when the player leaves and MainActivity.StopService when the player
 * is back. Not a test: it asserts nothing and only prints what happens.
 *
 *   mvn -B -q test -Dtest=UnityHostExample -DtimeToPush=2500 -DreminderCallDuration=3
 *   [-Dseconds=30] [-DstopAfter=N]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private static final String[] KEYS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };

    @Test
    public void run()
    {
        // Integer.getInteger reads a -D system property and falls back to the given default when
        // it is absent or not a number.
        int timeToPush = Integer.getInteger("timeToPush", 2500);
        int reminderCallDuration = Integer.getInteger("reminderCallDuration", 3);
        int seconds = Integer.getInteger("seconds", 30);
        // The default of -1 would match only second 0, which the loop never reaches, so
        // StopService is never called.
        int stopAfter = Integer.getInteger("stopAfter", -1);

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences settings = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        // An identity set, because the same Notification object comes back from
        // getActiveNotifications every second and must be printed only once.
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());

        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("appExit(" + timeToPush + ", " + reminderCallDuration + ")");
        MainActivity.appExit(timeToPush, reminderCallDuration);
        // Built from the intent appExit started, as the tests do.
        MyService service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().get();

        for (int second = 1; second <= seconds && !shadowOf(service).isStoppedBySelf(); second++)
        {
            // With stopAfter=2 the stop is raised at the start of second 3, after two full seconds
            // of counting.
            if (second == stopAfter + 1)
            {
                System.out.println("StopService()");
                MainActivity.StopService();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StringBuilder line = new StringBuilder("second " + second + ":");
            for (String key : KEYS)
                line.append(' ').append(key).append('=').append(settings.getInt(key, 0));
            System.out.println(line);
            for (StatusBarNotification posted : notifications.getActiveNotifications())
            {
                Notification push = posted.getNotification();
                // add returns false for a Notification already printed in an earlier second.
                if (!printed.add(push))
                    continue;
                System.out.println("  push " + posted.getId() + ": \"" + shadowOf(push).getContentTitle() + "\" / \""
                        + shadowOf(push).getContentText() + "\", tap opens "
                        + shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());
            }
        }
        System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
