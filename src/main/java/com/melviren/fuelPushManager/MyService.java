/*
 * Runs a one-second countdown in a started service and posts local notifications when the energy
 * and reminder timers run out. A Handler re-posts mUpdateTime after each tick. updateTime reads
 * its starting values from the preferences written by MainActivity.appExit, decrements them in
 * fields, and writes them back on every tick. The static flags isServiceActive and StopService
 * carry requests from the game side: the first forces a reload from preferences, and the second
 * makes the next tick clear all timers and stop.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service 
{
	/**
	 * False means the next tick reloads all timers from preferences. appExit and onCreate set it
	 * false, and a load sets it true.
	 */
	public static boolean  isServiceActive = false;
	/**
	 * Set true by MainActivity.StopService and checked at the start of each tick.
	 */
	public static boolean  StopService = false;
	public static String ReminderText;
	public static String EnergyText;
		

	public final  String PackageName = "com.gng.space.invasion.combat";
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so clients cannot bind; the service is used only through startService.
		return null;
	}

	@Override
    public void onCreate() 
	{
        super.onCreate();
        
        isServiceActive = false;
            StopService = false;
            // Removes any queued tick before posting the first one, so only one tick is pending.
            stopTimer();
            
            Log.e("", " Service Start");
    		mHandler.postDelayed(mUpdateTime, 1000);
    }
	
	public void stopTimer()
    {
        try
        {
            mHandler.removeCallbacks(mUpdateTime);
        } catch (Exception e) {  }
    }
	
	int energyPushTimeLeft;
	int reminderTimeLeft;
	
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	
	
	void updateTime()
	{
		Log.e("", " timer started ");
    	// A stop request zeroes every stored timer, so a later reload starts from 0 rather than
    	// the old countdown. It then ends the service without re-posting.
    	if(StopService)
    	{
			mHandler.removeCallbacks(mUpdateTime);
    		Log.e("", " pause service called");
			
			SharedPreferences settings = this.getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE); 
			SharedPreferences.Editor prefEditor = settings.edit();

			prefEditor.putInt("TimeInMilis", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("ReminderCallDuration", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("healthTimer", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("dailyLeaderBoardTimer", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("weaklyLeaderBoardTimer", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0); 
			prefEditor.commit();
    		
    		isServiceActive = false;
    		stopSelf(); 
    		return;
    	}
    	// Loads the timers on the first tick of this service instance and on the first tick after
    	// appExit; other ticks keep counting from the in-memory fields.
    	if(!isServiceActive)
    	{
        	isServiceActive = true;

			SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
			Log.e("", " energyPushTime = "+ energyPushTimeLeft);
	    	reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
	    	Log.e("", " timeReminder = "+ reminderTimeLeft);

	    	healthTimeLeft = settings.getInt("healthTimer", 0);
	    	dailyTimeLeft  = settings.getInt("dailyLeaderBoardTimer", 0);
	    	weaklyTimeLeft  = settings.getInt("weaklyLeaderBoardTimer", 0);
	    	monthlyTimeLeft  = settings.getInt("MonthlyLeaderBoardTimer", 0);
        }
       
    		// the energy timer counts milliseconds, the other timers count one-second ticks
    		energyPushTimeLeft = energyPushTimeLeft-1000;
    		Log.e("", ""+energyPushTimeLeft);
			SharedPreferences settings = this.getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE); 
			SharedPreferences.Editor prefEditor = settings.edit();
			
    		// Values are written back every tick, so a service recreated under START_STICKY
    		// reloads the remaining time rather than the starting time.
    		prefEditor.putInt("TimeInMilis", energyPushTimeLeft); 
			prefEditor.commit();
	    	
    		
    		reminderTimeLeft--;
    		
    		Log.e("", ""+reminderTimeLeft);
    		prefEditor.putInt("ReminderCallDuration", reminderTimeLeft); 
    		prefEditor.commit();
    		
    		healthTimeLeft--;
    		Log.e("", ""+healthTimeLeft);
    		prefEditor.putInt("healthTimer", healthTimeLeft); 
    		prefEditor.commit();
    		
    		dailyTimeLeft--;
    		Log.e("", ""+dailyTimeLeft);
    		prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft); 
    		prefEditor.commit();
		
    		weaklyTimeLeft--;
    		Log.e("", ""+weaklyTimeLeft);
    		prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft); 
    		prefEditor.commit();
    		
    		monthlyTimeLeft--;
    		Log.e("", ""+monthlyTimeLeft);
    		prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft); 
    		prefEditor.commit();
    		
    		
    		// Fires on the tick that first takes the energy timer below zero. From 2500 the ticks
    		// give 1500, 500, then -500, which falls in the window. A start of 0 fires on the
    		// first tick.
    		if(energyPushTimeLeft< 0 && energyPushTimeLeft >=-1000)
    		{
    			String title="Energy is Full";
    			String message="Your Energy is now Full!!  Come back and Kill some Zombies.";
    			showPush(title,message,1);
    		}
	    	
	    	// Matches only -1, so a duration of 5 counts 4, 3, 2, 1, 0, -1 and notifies on the
	    	// sixth tick.
	    	if(reminderTimeLeft < 0 && reminderTimeLeft >= -1)
	    	{
	    		String title="Come Back!";
				String message="Come Back! You are being missed Zombies are growing stronger.";
    			showPush(title,message,2);
    			
	    	}
	    	
	    	// Stops once every timer is past its notification window. With the -2 values from
	    	// appExit, a reminder of 5 and energy of 2500 end on the seventh tick, when the
	    	// reminder reaches -2 and energy is -4500.
	    	if(monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft< -1 && 
	    			reminderTimeLeft < -1 && energyPushTimeLeft < -1000)
	    	{
	    		Log.e("", " Stopping Service ");

	    		stopSelf();
	    	}
	    	else
	    	{
	    		// Re-posting here keeps the countdown going; stopping, or an exception earlier in
	    		// the tick, leaves no tick queued.
	    		mHandler.postDelayed(mUpdateTime, 1000);
	    	}

	}

    /**
     * id serves as both the notification slot and the PendingIntent request code. Ids 1 and 2 keep
     * the energy and reminder notifications separate, and a repeat replaces the earlier one.
     */
    void showPush(CharSequence title, CharSequence message,  int id )
    {
    	Log.e("showPush", title.toString());

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        final Resources res = this.getResources();    
        int icon = 0;
        
        try 
        {
            icon = this.getPackageManager().getApplicationInfo(PackageName, 0).icon;
        } catch (final PackageManager.NameNotFoundException e) 
        {
            // When that package is not installed, looks up a drawable named app_icon in this app's
            // resources under PackageName instead.
            icon = res.getIdentifier("app_icon", "drawable", PackageName);
            e.printStackTrace();
        }

        final Notification notification = new Notification(icon, title, System.currentTimeMillis());

        final Intent notificationIntent = this.getPackageManager().getLaunchIntentForPackage(PackageName);
        // FLAG_CANCEL_CURRENT drops an older pending intent with the same id before creating this
        // one.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(this, title, message, contentIntent);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
      
        if(mNotificationManager != null)
        {
        	mNotificationManager.notify(id, notification);
        }    	
    }   
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// START_STICKY asks the system to recreate the service after it is killed; onCreate then
    	// reloads the saved timers.
    	return START_STICKY;
    }
    
    private final Handler mHandler = new Handler();
    Runnable mUpdateTime = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                updateTime();
            } catch (Exception e)
            {
                // Any exception in a tick ends the service, and no further tick is posted.
                stopSelf();
            }
        }
    };
    
}
