package com.symbol.mxmf.csp.bugreportmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class StartBugReportMgrService extends BroadcastReceiver
{
	private static final String TAG = "StartBugReportMgrService";
	public static boolean DEBUG = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		// Missing preferences default to "none", so nothing runs until BugReportProfile is "new".
		SharedPreferences settings = context.getSharedPreferences(Characteristic.PREFS_NAME, Context.MODE_PRIVATE);
		String sState = settings.getString("BugReportProfile", "none");
		String sEnableState = settings.getString("EnableIntent", "none");

		// Runs only when the profile is "new" and EnableIntent is not "false", both ignoring case.
		if (!sState.equalsIgnoreCase("new") || sEnableState.equalsIgnoreCase("false")) {
			return;
		}

		if (!MailService.isDialogState) {
			if (DEBUG) {
				Log.i(TAG, "Start MxBugReportMgrService based on receiving this intent:" + intent);
			}
			boolean useDialog = intent.getBooleanExtra("Key_Dialog", false);
			// Set before the report starts, so further broadcasts are ignored while the flag stays
			// true. With the dialog, MailService sets it when it shows the dialog: set here, it
			// would make MailService refuse to show it.
			if (useDialog) {
				showErrorDialog(context);
			} else {
				MailService.isDialogState = true;
			}
			startBugReport();
		} else {
			Log.v(TAG, "Bug report is already in progress");
		}
	}

	/**
	 * Starts MailService from the GlobalActions source to show the dialog
	 */
	private void showErrorDialog(Context context) {
		Log.i(TAG, "showErrorDialog");
		Intent startMxBugReportMgrServiceIntent = new Intent(context, MailService.class);
		startMxBugReportMgrServiceIntent.putExtra("source", "GlobalActions");
		startMxBugReportMgrServiceIntent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startService(startMxBugReportMgrServiceIntent);
	}
	
	
	/**
	 * Requests a bug report through ActivityManagerNative via reflection
	 */
	private void startBugReport() {
		Log.v(TAG,">>start of calling bugreport from INTENT");
		try {
			Class activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");			
			Method getInterface = activityManagerNativeClass.getMethod("getDefault");

			// Up to M the method takes no argument; later releases take an int, passed here as 1.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
			{
			Method requestBugReport = activityManagerNativeClass.getMethod("requestBugReport");
			Object instance = getInterface.invoke(null);
			requestBugReport.invoke(instance);
			}
			else
			{
			Method requestBugReport = activityManagerNativeClass.getMethod("requestBugReport",int.class);		
			Object instance = getInterface.invoke(null);
			requestBugReport.invoke(instance, 1);				
			}

		} catch (Exception ex) {
			// Reflection failures are only printed; the broadcast still completes normally.
			ex.printStackTrace();
		}
		Log.v(TAG,">>end of calling bugreport from INTENT");
	}
}
