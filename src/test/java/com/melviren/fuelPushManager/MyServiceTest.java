/*
 * Runs MainActivity and MyService under Robolectric and checks, through the static calls the game
 * makes, the six timers stored in the "TimeToNotify" preferences, the pushes posted and when the
 * service stops itself. Each test starts with appExit, which stores the timers and starts
 * MyService, then builds that service from the started intent. It then advances the main looper
 * one second per tick, so the service's countdown runs in step with the test. Every expected value
 * is traced by hand from the energy timer falling 1000 per tick and every other timer falling 1
 * per tick.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What MainActivity and MyService do, driven as Android and the Unity game drive them. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest
{
    /**
     * Same order as the arguments to assertStored, so values[i] is checked against KEYS[i].
     */
    private static final String[] KEYS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };

    private Application app;
    private NotificationManager notifications;
    private MainActivity activity;

    @Before
    public void launch()
    {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setup() takes the activity through create, start and resume, as a launch would.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** appExit as the game calls it, then a MyService created from the intent it started. */
    private ServiceController<MyService> appExit(int timeToPush, int reminderCallDuration)
    {
        MainActivity.appExit(timeToPush, reminderCallDuration);
        // Robolectric records startService without creating the service, so it is built here from
        // the exact intent appExit sent.
        return Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create();
    }

    private void tick()
    {
        // Idles the main looper for one second of fake time, running whatever the service has
        // scheduled in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertStored(int... values)
    {
        // Integer.MIN_VALUE as the default makes a missing key fail instead of passing as 0.
        SharedPreferences settings = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        for (int i = 0; i < KEYS.length; i++)
            assertEquals(KEYS[i], values[i], settings.getInt(KEYS[i], Integer.MIN_VALUE));
    }

    @Test
    public void launcherStartsMainActivityAsUnitysCurrentActivity()
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void appExitStoresTheTimersAndStartsMyService()
    {
        MainActivity.appExit(2500, 3);
        // The four timers not passed in start at -2.
        assertStored(2500, 3, -2, -2, -2, -2);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachTickCountsTheStoredTimersDown()
    {
        appExit(2500, 3);
        tick();
        // One tick takes 2500 to 1500, 3 to 2 and each -2 to -3; the second takes them to 500, 1
        // and -4.
        assertStored(1500, 2, -3, -3, -3, -3);
        tick();
        assertStored(500, 1, -4, -4, -4, -4);
    }

    @Test
    public void energyPushPostsOnceOnTheTickItsTimerCrossesZero()
    {
        // A reminder of 100 stays far from -1, so only the energy push can appear.
        appExit(2500, 100);
        tick();
        tick();
        assertNull(shadowOf(notifications).getNotification(1));
        // The third tick takes 500 to -500, crossing zero, so push 1 appears now and not before.
        tick();
        assertPush(1, "Energy is Full", "Your Energy is now Full!!  Come back and Kill some Zombies.");
        notifications.cancelAll();
        // After cancelAll a later tick must not post again, which shows the push fires once.
        tick();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void reminderPushPostsOnceWhenItsTimerReachesMinusOne()
    {
        // The energy timer of 100000 stays positive, so only the reminder can post.
        appExit(100000, 2);
        tick();
        tick();
        assertEquals(0, shadowOf(notifications).size());
        // 2 becomes 1, then 0, then -1 on this third tick, which posts push 2.
        tick();
        assertPush(2, "Come Back!", "Come Back! You are being missed Zombies are growing stronger.");
        notifications.cancelAll();
        tick();
        assertEquals(0, shadowOf(notifications).size());
    }

    private void assertPush(int id, String title, String text)
    {
        Notification push = shadowOf(notifications).getNotification(id);
        assertEquals(title, shadowOf(push).getContentTitle());
        assertEquals(text, shadowOf(push).getContentText());
        // The push uses the app's own icon, and that icon must be non-zero.
        assertEquals(app.getApplicationInfo().icon, push.icon);
        assertNotEquals(0, push.icon);
        assertTrue((push.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved intent of the push's PendingIntent must target MainActivity, so tapping it
        // reopens the game.
        Intent tap = shadowOf(push.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void serviceStopsItselfOnTheFirstTickEveryTimerIsPastItsWindow()
    {
        // the reminder (-1 on the 4th tick) holds it after the energy timer is past
        MyService reminderHeld = appExit(2500, 3).get();
        // By tick 4 the energy timer is -1500, but the reminder has just reached -1.
        for (int i = 0; i < 4; i++) tick();
        assertFalse(shadowOf(reminderHeld).isStoppedBySelf());
        tick();
        assertTrue(shadowOf(reminderHeld).isStoppedBySelf());

        // the energy timer (-500 on the 5th tick) holds it after the reminder is past
        MyService energyHeld = appExit(4500, 1).get();
        // The reminder passes -1 on tick 2, but the energy timer only reaches -500 on tick 5.
        for (int i = 0; i < 5; i++) tick();
        assertFalse(shadowOf(energyHeld).isStoppedBySelf());
        tick();
        assertTrue(shadowOf(energyHeld).isStoppedBySelf());
    }

    @Test
    public void stopServiceZeroesTheStoredTimersAndStopsWithoutAPush()
    {
        MyService service = appExit(2500, 3).get();
        tick();
        tick();
        // Called after two ticks, while both timers are still counting.
        MainActivity.StopService();
        tick();
        // The next tick zeroes all six timers and stops the service, without posting any push.
        assertStored(0, 0, 0, 0, 0, 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aStopServiceLeftOverFromBeforeDoesNotCancelTheNewCountdown()
    {
        // raised before the started service is created: onCreate clears it
        MainActivity.appExit(2500, 3);
        // This stop is raised before onCreate, so the first tick still counts from 2500 and 3.
        MainActivity.StopService();
        MyService service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().get();
        tick();
        assertStored(1500, 2, -3, -3, -3, -3);

        // raised while the service runs, then the player leaves again: appExit clears it, and the
        // running service counts on from the new values
        MainActivity.StopService();
        MainActivity.appExit(4500, 3);
        tick();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // 4500 less one tick gives 3500, and 3 gives 2, so the values from the earlier run are
        // discarded.
        assertStored(3500, 2, -3, -3, -3, -3);
    }

    @Test
    public void aServiceCreatedAgainCountsOnFromTheStoredTimers()
    {
        ServiceController<MyService> first = appExit(2500, 3);
        tick();
        // After one tick the stored timers are 1500, 2 and -3.
        first.get().stopTimer(); // the process dies
        Intent restart = new Intent(app, MyService.class);
        ServiceController<MyService> second = Robolectric.buildService(MyService.class, restart).create();
        // START_STICKY asks Android to recreate the service after its process is killed.
        assertEquals(Service.START_STICKY, second.get().onStartCommand(restart, 0, 1));
        tick();
        // The second service resumes from 1500 and 2 instead of restarting, reaching 500 and 1.
        assertStored(500, 1, -4, -4, -4, -4);
    }

    @Test
    public void aTickThatFailsStopsTheServiceAndKeepsTheStoredTimers()
    {
        MyService service = appExit(500, 100).get();
        // With the package gone, the next tick fails.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The values written before the failure stay: 500 to -500, 100 to 99, -2 to -3.
        assertStored(-500, 99, -3, -3, -3, -3);
        assertEquals(0, shadowOf(notifications).size());
    }
}
