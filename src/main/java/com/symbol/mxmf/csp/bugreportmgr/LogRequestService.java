/*
 * Copies the bugreports directory under external storage into the folder named by the LogsPath
 * extra, on a background thread, then broadcasts a response carrying Result, ResultDescription and
 * the requested path. A flag shared by onStartCommand and the worker thread turns away a second
 * request while a copy runs, answering Failure/Busy. A request without a path gets Failure/Invalid
 * path. When the copy ends, the worker broadcasts Success or the last copy error, stops the
 * service and clears the flag.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class LogRequestService extends Service
{
	public static final String TAG = "LogRequestService";
	public static final String LOG_RESPONSE_INTENT = "elemez.intent.action.LOGS_RESPONSE" ;
	public static final String KEY_EXTRA_INTENT_RESULT = "Result";
	public static final String KEY_EXTRA_INTENT_RESULTDESCRIPTION = "ResultDescription";
	public static final String KEY_EXTRA_INTENT_LOGSPATH = "LogsPath";
	public static final String RESULT_SUCCESS = "Success";
	public static final String RESULT_FAILURE = "Failure";
	public static final String RESULT_DESCRIPTION_INVALID_PATH = "Invalid path";
	public static final String RESULT_DESCRIPTION_BUSY = "Busy";
	/**
	 * Set on the main thread before the worker starts, and cleared by the worker only after its
	 * broadcast and stopService call, so requests arriving in between get Busy.
	 */
	private boolean mInProgress = false ;
	private boolean isDebuggable = true;
	
    public LogRequestService()
    {
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d(TAG, "onStartCommand method") ;

		// Null when the extra is absent, which selects the Invalid path branch below; the path is
		// echoed back in every response.
		final String logsPath = intent.getStringExtra(KEY_EXTRA_INTENT_LOGSPATH) ;
		
		String result ;
		String resultDescription ;
		
		// Busy is checked before the path, so a pathless request during a copy is answered Busy
		// rather than Invalid path.
		if(mInProgress)
		{
			result = RESULT_FAILURE ;
			resultDescription = RESULT_DESCRIPTION_BUSY ;

			Log.d(TAG, "Result " + result + ", description " + resultDescription) ;
			Intent i = new Intent();  
			i.setAction(LOG_RESPONSE_INTENT);  
			i.putExtra(KEY_EXTRA_INTENT_RESULT, result);
			i.putExtra(KEY_EXTRA_INTENT_RESULTDESCRIPTION, resultDescription);
			i.putExtra(KEY_EXTRA_INTENT_LOGSPATH,logsPath) ;
	
			sendBroadcast(i);
			
		}
		else if(logsPath == null)
		{
			result = RESULT_FAILURE ;
			resultDescription = RESULT_DESCRIPTION_INVALID_PATH ;
			
			Log.d(TAG, "Result " + result + ", description " + resultDescription) ;

			Intent i = new Intent();  
			i.setAction(LOG_RESPONSE_INTENT);  
			i.putExtra(KEY_EXTRA_INTENT_RESULT, result);
			i.putExtra(KEY_EXTRA_INTENT_RESULTDESCRIPTION, resultDescription);
			i.putExtra(KEY_EXTRA_INTENT_LOGSPATH,logsPath) ;
	
			sendBroadcast(i);
			
		}
		
		else
		{
			// Set before the thread starts, so a request handled right after this call already
			// sees the copy as running.
			mInProgress = true ;
			Log.d(TAG, "running service") ;
			new Thread()
			{
				@Override
				public void run() 
				{		 
					String logPath = logsPath ;
					
					Log.d(TAG, "log path is " + logPath) ;

					String resDescription;
					String res ; 

					File sourceFile = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"bugreports");
					// For example, a LogsPath of /sdcard/out gives a target of
					// /sdcard/out/bugreports.
					File destinationFile = new File(logsPath + File.separator + "bugreports") ;
					
					copyLogDirectory(sourceFile, destinationFile) ;
					

					// A failed copy is answered with its error
					res = copyError == null ? RESULT_SUCCESS : RESULT_FAILURE ;
					resDescription = copyError == null ? RESULT_SUCCESS : copyError ;
					
					Intent i = new Intent();  
					i.setAction(LOG_RESPONSE_INTENT);  
					i.putExtra(KEY_EXTRA_INTENT_RESULT, res);
					i.putExtra(KEY_EXTRA_INTENT_RESULTDESCRIPTION, resDescription);
					i.putExtra(KEY_EXTRA_INTENT_LOGSPATH,logPath) ;
				
					sendBroadcast(i);
					localLog("sent broadcast") ;
					
					localLog("opening the service intent");
					
					Intent stopIntent = new Intent(getApplicationContext(),LogRequestService.class);
					
					// Stops the service from the worker thread once the response is out;
					// mInProgress is reset only afterwards.
					stopService(stopIntent);
					localLog("opened the service");
					
					mInProgress = false ;
					
				} 
				// Recurses depth-first: for a directory it creates the target and copies each
				// child by name, and anything else is copied byte by byte. A failure sets
				// copyError and ends only the branch it occurs in, so other children are still
				// tried and the last error wins.
				void copyLogDirectory(File sourceLocation, File targetLocation)
				{
						if (sourceLocation.isDirectory())
						{
							localLog("source is "+ sourceLocation + ", target is -" + targetLocation);
							// A target that already exists is reused; the branch is abandoned only
							// when the target is missing and mkdirs fails.
							if (!targetLocation.exists() && !targetLocation.mkdirs())
							{
								try
								{
									// The exception only carries the message that becomes
									// copyError.
									throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
								} catch (IOException e)
								{
									e.printStackTrace();
									copyError = e.getMessage();
									return;
								}
							}
							String[] children = sourceLocation.list();
							// list() returns null when the directory cannot be read, and such a
							// directory is skipped without recording an error.
							if(children!=null)
							{
								for (int i=0; i<children.length; i++) 
								{
									copyLogDirectory(new File(sourceLocation, children[i]),new File(targetLocation, children[i]));
								}
							}
						}
						else 
						{
							
							InputStream in = null;
							OutputStream out = null;
							localLog("inside file check, source is "+ sourceLocation + ", target is -" + targetLocation);
							
							// Parent directories are created here too, so a lone file source still
							// gets its target folder.
							if(null != targetLocation.getParentFile())
							{
								final File targetParent = targetLocation.getParentFile();
								if (!targetParent.exists() && !targetParent.mkdirs()) 
								{	
									try
									{
										throw new IOException("Cannot create dir " + targetParent.getAbsolutePath());
									} catch (IOException e)
									{
										e.printStackTrace();
										copyError = e.getMessage();
										return;
									}
								}
							}
							try  
							{
								in = new FileInputStream(sourceLocation);
								out = new FileOutputStream(targetLocation);
								byte[] buf = new byte[1024];
								// write the file
								int len = 0;
								// read returns -1 at end of stream, ending the loop, and each
								// chunk of up to 1024 bytes is written with its real length.
								while ((len = in.read(buf)) > 0) 
								{
									out.write(buf, 0, len);
								}
								in.close();
								out.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
								// Unlike the directory errors, this stores the exception's class
								// name along with its message.
								copyError = e.toString();
							}
							finally
							{
								// On success the streams were already closed in the try; closing
								// them here covers an exception midway.
								if(in!=null)
									try
									{
										in.close();
									} catch (IOException e)
									{
									e.printStackTrace();
									}
								if(out!=null)
									try
									{
										out.close();
									} catch (IOException e)
									{
									e.printStackTrace();
									}
							}
							
						}
					}	

             

             public ArrayList<String> fileList = null;

             static final int BUFFER_SIZE = 2048;
             byte data[] = new byte[BUFFER_SIZE];
              String logPath;
             // The last copy error, null while all copies succeed
             String copyError = null;
    	 
         }.start();               
	     
		}
		Log.d(TAG, "exiting the onStartCommand") ;
        // If the process is killed, the system does not recreate the service to redeliver this
        // request.
        return Service.START_NOT_STICKY;
	} 
     
 
    @Override
    public IBinder onBind(Intent intent)
    {
		// Binding is not supported, and any bind call throws.
		Log.d(TAG, "LogRequestService IBinder") ;
        //TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
	private void localLog(String msg)
	{
		if(isDebuggable)
		{
			Log.d(TAG, msg);
		}
	}

}
