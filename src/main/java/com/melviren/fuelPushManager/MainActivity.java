/*
 * Bridges the Unity game to a background countdown service. Static methods called from the game
 * store the notification timers in the "TimeToNotify" preferences file and start MyService. Later
 * they ask the service to stop through a shared static flag. The activity itself only forwards its
 * lifecycle calls to UnityPlayerActivity.
 */
package com.melviren.fuelPushManager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{  
	/**
	 * Holds the most recently constructed instance, set by the constructor.
	 */
	static MainActivity currentMainActvity;
    
    @Override    protected void onCreate(Bundle savedInstanceState)
    {        super.onCreate(savedInstanceState);    }
    
    public MainActivity(){ currentMainActvity = this;  }

    @Override    protected void onStart()     {        super.onStart();    }    
    @Override    protected void onStop()    {        super.onStop();    }
    @Override    protected final void onActivityResult(int requestCode, int resultCode, Intent data)  {        super.onActivityResult(requestCode, resultCode, data);    }
    
    /**
     * The service reads timeToPush in milliseconds and reminderCallDuration in one-second ticks;
     * for example, 2500 gives the energy notification on the third tick. StopService is cleared
     * first so that an earlier stop request cannot end the new countdown.
     */
    public static void appExit(int timeToPush, int reminderCallDuration)
    {
    	Log.e("", " app Exit ______ Time To Push " +timeToPush);
    	MyService.StopService = false;
    	
    	// -2 is already below the service's -1 cut-off, so these four timers stay below it after
    	// every tick and never keep the service running.
    	int healthTimer = -2;
    	int dailyLeaderBoardTimer = -2;
    	int weaklyLeaderBoardTimer = -2;
    	int monthlyLeaderBoardTimer = -2;
    	
    	SharedPreferences settings =UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE); 
    	Log.e("", " SharedPreferences settings  ");
    	SharedPreferences.Editor prefEditor = settings.edit(); 
    	Log.e("", " prefEditor");
    	prefEditor.putInt("TimeInMilis", timeToPush); 
    	prefEditor.commit(); 
    	
    	 prefEditor.putInt("ReminderCallDuration", reminderCallDuration); 
		 prefEditor.commit();
		 
		 prefEditor.putInt("healthTimer", healthTimer); 
		 prefEditor.commit();
		 
		 prefEditor.putInt("dailyLeaderBoardTimer", dailyLeaderBoardTimer); 
		 prefEditor.commit();
		 
		 prefEditor.putInt("weaklyLeaderBoardTimer", weaklyLeaderBoardTimer); 
		 prefEditor.commit();
		 
		 prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyLeaderBoardTimer); 
		 prefEditor.commit();
    	 
         // A service that is already running reloads the new values on its next tick.
         MyService.isServiceActive = false;
         Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), MyService.class);
         Log.e("", " starting service ");
         UnityPlayer.currentActivity.getApplicationContext().startService(intent);
    }
    public static void StopService() 
    {
    	// Only sets the flag. The running service sees it on its next tick, zeroes the stored
    	// timers and stops itself.
    	MyService.StopService = true;
    }
	

}
