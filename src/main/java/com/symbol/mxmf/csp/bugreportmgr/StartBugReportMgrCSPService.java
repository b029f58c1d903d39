/*
 * Starts MxBugReportMgrCSPService on any broadcast this receiver gets, without reading the intent;
 * that service then registers with the MX framework and stops itself.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartBugReportMgrCSPService extends BroadcastReceiver
{
	private static final String TAG 			= "StartBugReportMgrCSPService";
	public static final boolean DEBUG = false;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Intent startMxBugReportMgrCSPServiceIntent = new Intent(context, MxBugReportMgrCSPService.class);	
		context.startService(startMxBugReportMgrCSPServiceIntent);
	}
}
