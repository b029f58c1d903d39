/*
 * Forwards a log request broadcast: for the action elemez.intent.action.LOGS_REQUEST it starts
 * LogRequestService with the LogsPath extra copied over, and ignores any other or missing action.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LogRequestReceiver extends BroadcastReceiver {
	public static final String LOG_REQUEST_RECEIVER = "elemez.intent.action.LOGS_REQUEST";
    public static final String TAG = "LogRequestReceiver";
    public static final String KEY_LOG_PATH = "LogsPath";
    /**
     * localLog writes only when this is true; it starts false and nothing in this class sets it.
     */
    private boolean isDebuggable = false ; 
    
	@Override
	public void onReceive(Context context, Intent intent) {
		localLog("action is " + intent.getAction());
		localLog("context is " + context.toString());

		String action = intent.getAction();
		// start LogRequestService only if the action is the desired one
		if (action != null) if (action.equals(LOG_REQUEST_RECEIVER)) {
			Log.d(TAG,"onReceive method");
			String logpath = intent.getStringExtra(KEY_LOG_PATH);
			Log.d(TAG,"retrieved log path is " + logpath);
			
			Intent i = new Intent(context, LogRequestService.class);
			i.putExtra(KEY_LOG_PATH, logpath);
			context.startService(i);
		}
		
	}

	private void localLog(String message) {
        if (isDebuggable) Log.d(TAG, message);
    }

}
