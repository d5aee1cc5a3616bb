package com.dravevel.alarmManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by an alarm while the screen is off: its window turns the screen on, then it closes.
 */
public class WakeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// The window is being shown, which turns the screen on; finishing earlier would keep it
		// from being shown at all.
		finish();
	}
}
