/*
 * Handles uncaught exceptions by printing the stack trace and restarting the app. It schedules an
 * alarm that launches SplashscreenActivity shortly afterwards, then ends the process.
 */
package it.startit.fleet2track.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import it.startit.fleet2track.SplashscreenActivity;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;

	private Context mContext;

	public CustomExceptionHandler(Context mContext) {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.mContext = mContext;
	}

	@Override
	public void uncaughtException(Thread t, Throwable ex) {
		ex.printStackTrace();

		doRestart();
	}

	public void doRestart() {
		// then restart the process
		try {
			Intent i = new Intent(mContext, SplashscreenActivity.class);
			// FLAG_CANCEL_CURRENT replaces any pending intent already registered with this request
			// code, so only one restart is queued.
			PendingIntent pendingIntentId = PendingIntent.getActivity(mContext, 123456, i,
			      PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// The alarm is set before System.exit, and it fires 100 ms after the current
			// wall-clock time.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntentId);
			System.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
