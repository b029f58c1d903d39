/*
 * Collects bug report files delivered by a Shell request and pairs them with an error-description
 * dialog. It zips the report, screenshot and description files, optionally emails the zip, hands
 * it to a data-analytics service for upload, and then deletes or prunes files in the folder.
 * onCreate loads stored settings into static characteristic fields, and onStartCommand copies them
 * into instance fields on every request before dispatching on the "source" extra.
 * b_reportCompleted and b_dialogCompleted let sendMail run once both the report (from Shell) and
 * the dialog result (from ErrorDescription) have arrived, in either order. b_initErrorDialog
 * records that a dialog was scheduled, and the static isDialogState rejects further GlobalActions
 * requests until sendMail clears it.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

public class MailService extends Service {

	private static final String TAG = "bugreport_MailService";
	public static final String PROFILE_DEAFAULT = "old";
	public static final String PROFILE_NEW = "new";
	/**
	 * Target folder for copied files and the zip; reloaded from
	 * StorageCharacteristic.BUGREPORT_FILEPATH on each request and possibly replaced by the
	 * external default in the GlobalActions branch.
	 */
	public static String folder_name = null;
	/**
	 * Names relative to folder_name that sendMail puts in zip slots 2 and 3; filename also becomes
	 * the second half of the zip name.
	 */
	public static String filename = null;
	public static String filenameVR = null;
	/**
	 * Set true when the dialog is scheduled and cleared at the end of sendMail; while true, a
	 * GlobalActions request only shows a toast.
	 */
	public static boolean isDialogState = false;
	public static final String DIRECTORY_BR = "bugreports";
	/**
	 * Number of newest zip files that survive pruning when storage is disabled.
	 */
	private static final int MAX_BR_COUNT = 10;
	/**
	 * Slots in the zip input array: report, screenshot, description, VR description.
	 */
	private static final int MAX_ZIP_FILES_COUNT = 4;
    /**
     * Extra keys for the intent sent to the data-analytics receiver service in sendMail.
     */
    private static final String DA_URI = "dataanalytics.intent.extra.URI";
    private static final String DA_SOURCE = "dataanalytics.intent.extra.SOURCE";
    private static final String DA_SCHEME_ID = "dataanalytics.intent.extra.SCHEMEID";
    private static final String DA_SENDER = "dataanalytics.intent.extra.SENDER";
    private static final String DA_PATH = "dataanalytics.intent.extra.PATH";
    private static final String DA_TIMESTAMP = "dataanalytics.intent.extra.TIMESTAMP";
    private static final String DA_TYPE = "dataanalytics.intent.extra.TYPE";
    private static final String DA_DATA = "dataanalytics.intent.extra.DATA";
    private static final String DA_IS_CONTAINS_FILE = "dataanalytics.intent.extra.CONTAINSFILE";
    private static final String DA_NOTIFICATION = "DA_NOTIFICATION";
    private static final String DA_NOTIFICATION_INTENT = "com.mycustom.response.INTENT";
	private static final String SENDER = "EMC";
	/**
	 * Device model and serial, sent as scheme id and path extras with the upload intent.
	 */
	private static final String SCHEME_ID = Build.MODEL;
	private static final String PATH = Build.SERIAL;
	private String brProfile = null; 
	private String storageEnable = null;
	private String mailEnable = null;
	private String userid = null;
	private String pwd = null;
	private String sendto =null;
	private String host =null;
	private String port =null;
	private String cloudEnable = null;
	private File bugreportFile = null;
	private File screenshotFile = null;
	/**
	 * Set by an ErrorDescription request; together with b_reportCompleted decides when sendMail
	 * runs.
	 */
	private boolean b_dialogCompleted = false;
	private boolean b_reportCompleted = false;
	/**
	 * True from startErrorDescription until sendMail finishes; while false, sendMail substitutes a
	 * placeholder description.
	 */
	private boolean b_initErrorDialog = false;
    private File noErrorDescriptionFile = null;
	/**
	 * Used as the placeholder file's base name, its content, and the zip name suffix.
	 */
	private static final String noErrorDescription = "keycombination";

	
	/**
	 * define settings from persistent storage
	 */
	@Override
	public void onCreate(){
		
		// Every key defaults to "none", so later equalsIgnoreCase("true") checks treat a missing
		// setting as disabled.
		SharedPreferences settings = getSharedPreferences(Characteristic.PREFS_NAME, MODE_PRIVATE);
		BugReportMgrCSPCharacteristic.BUGREPORT_PROFILE = settings.getString("BugReportProfile", "none");
		BugReportMgrCSPCharacteristic.ENABLE_BR_IN_PWR_MENU = settings.getString("EnableBRInPwrMenu", "none");
		BugReportMgrCSPCharacteristic.DIALOG_TIMEOUT = settings.getString("DialogTimeout", "none");
		BugReportMgrCSPCharacteristic.ENABLE_SCREENSHOT = settings.getString("EnableScreenshot", "none");
		BugReportMgrCSPCharacteristic.ENABLE_INTENT = settings.getString("EnableIntent", "none");
		StorageCharacteristic.STORAGE_ENABLE = settings.getString("StorageEnable", "none");
		// A configured path is honoured only when storage is enabled (default: external
		// storage/bugreports); otherwise the app's private files directory/bugreports is used.
		if (StorageCharacteristic.STORAGE_ENABLE.equalsIgnoreCase("true")){
			String brDefaultPath = Environment.getExternalStorageDirectory().getPath() + File.separator + DIRECTORY_BR;
			StorageCharacteristic.BUGREPORT_FILEPATH = settings.getString("BugReportFilePath", brDefaultPath);
		} else {
			StorageCharacteristic.BUGREPORT_FILEPATH = getApplicationContext().getFilesDir().toString() + File.separator + DIRECTORY_BR;
		}
		MailCharacteristic.MAIL_ENABLE = settings.getString("EmailEnable", "none");
		MailCharacteristic.MAIL_ID = settings.getString("EmailSendersID", "none");
		MailCharacteristic.MAIL_PASSWORD = settings.getString("EmailSendersPassword", "none");
		MailCharacteristic.MAIL_SENDTO = settings.getString("EmailSendTo", "none");
		MailCharacteristic.MAIL_HOST = settings.getString("EmailSMTPHost", "none");
		MailCharacteristic.MAIL_PORT = settings.getString("EmailSMTPPort", "none");
		CloudCharacteristic.CLOUD_ENABLE = settings.getString("CloudEnable", "none");
	}

	/**
	 * Handles requests coming from Shell, GlobalActions or ErrorDescription,
	 * depending on the 'source' extra. Requests from "BRCSP" are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent arrives when the system restarts the sticky service without a pending
		// request.
		if (intent == null)
		{
			// Nothing to do without an intent
			stopSelf();
			return START_STICKY_COMPATIBILITY;
		}
		else
		{
			String source = intent.getStringExtra("source");
			// Settings are reread from the static fields on every request, so values changed there
			// take effect on the next one.
			brProfile = BugReportMgrCSPCharacteristic.BUGREPORT_PROFILE;
			storageEnable = StorageCharacteristic.STORAGE_ENABLE;
			folder_name = StorageCharacteristic.BUGREPORT_FILEPATH;
			mailEnable = MailCharacteristic.MAIL_ENABLE;
			userid = MailCharacteristic.MAIL_ID;
			pwd = MailCharacteristic.MAIL_PASSWORD;
			sendto = MailCharacteristic.MAIL_SENDTO;
			host = MailCharacteristic.MAIL_HOST;
			port = MailCharacteristic.MAIL_PORT; 
			cloudEnable = CloudCharacteristic.CLOUD_ENABLE;


			
			// "BRCSP" and unrecognised sources fall through to START_STICKY with no action.
			if (source != null && !source.equals("BRCSP")){
				if (source.equals("Shell")){
					initShellWork(intent);
					// Nothing to deliver until a bug report has come in
					if (brProfile != null && brProfile.equalsIgnoreCase(PROFILE_NEW) && bugreportFile != null){
						b_reportCompleted = true;
						if (b_dialogCompleted){						
							sendMail();	
							b_dialogCompleted = false;
							b_reportCompleted = false;
						}
						else if (!b_initErrorDialog) sendMail();					
					}
				}
				else if (source.equals("GlobalActions")){
					if (!isDialogState){
						b_dialogCompleted = false;
						b_reportCompleted = false;
						if(brProfile != null) { 
							if (brProfile.equalsIgnoreCase(PROFILE_NEW)) {
								// The dialog is started only when at least one output (storage,
								// mail, cloud) is enabled.
								if (storageEnable.equalsIgnoreCase("true") || mailEnable.equalsIgnoreCase("true") || cloudEnable.equalsIgnoreCase("true")){
									if (storageEnable.equalsIgnoreCase("true")){
										File checkFolder = new File(folder_name);
										if(!checkFolder.exists()){
											checkFolder.mkdirs();
										}
										// If the folder still isn't a directory (mkdirs failed or
										// the path is a file), fall back to external
										// storage/bugreports and write it back to the static field
										// so later requests use it too.
										if (!checkFolder.isDirectory()){
											String defaultPath = Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_BR;
											File folder = new File(defaultPath);
											if(!folder.exists()){
												folder.mkdirs();
											}		
											folder_name = defaultPath;
											StorageCharacteristic.BUGREPORT_FILEPATH = folder_name;
										}
									}
									startErrorDescription();
								}
							}
						}
					}
					else {
						Toast toast = Toast.makeText(getApplicationContext(), " Wait for some time until the Bug Report is collected", Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else if (source.equals("ErrorDescription")){
					// If the report has already arrived, send now; otherwise the Shell branch
					// sends when it arrives, since this flag is set.
					b_dialogCompleted = true;
					if (b_reportCompleted){
						sendMail();
						b_dialogCompleted = false;
						b_reportCompleted = false;
					}
				}
			}
			return START_STICKY;
		}
	}		
	
	private void startErrorDescription(){
		// Passes this service's canonical class name under CLASS_KEY.
		final Intent intentDialog = new Intent(getApplicationContext(), ErrorDescription.class);	
		intentDialog.putExtra(ErrorDescription.CLASS_KEY, getClass().getCanonicalName());
		intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		// Setting this before the delay makes a Shell report that arrives in the meantime wait for
		// the dialog result instead of sending immediately.
		b_initErrorDialog = true;
		isDialogState = true;
		Toast toast = Toast.makeText(getApplicationContext(), "Error description dialog will show up  soon", Toast.LENGTH_LONG);
		toast.show();
		// The Handler binds to the main looper, since onStartCommand runs on the main thread; the
		// activity opens 12 seconds after the toast.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
					startActivity(intentDialog);
			}
		}, 12000);
	}
	
	/**
	 * 1. Compress the bug report, screenshot and error description files into a zip
	 * 2. send email based on the mail settings
	 * 3. send the zip file to the cloud if enabled
	 * */
	private void sendMail(){
		// Paths are built from folder_name plus each file's name, relying on initShellWork having
		// copied the report and screenshot there. bugreportFile is non-null here because both
		// callers run only after a Shell request set it.
		String[] files = new String[MAX_ZIP_FILES_COUNT]; 
		files[0] = folder_name + File.separator + bugreportFile.getName(); 	
		if (screenshotFile != null) files[1] = folder_name + File.separator + screenshotFile.getName(); else files[1] = null;
		if (filename != null) files[2] = folder_name + File.separator + filename; else files[2] = null; 
		if (filenameVR != null) files[3] = folder_name + File.separator + filenameVR; else files[3] = null; 
		// Pattern.quote is needed because split takes a regex; a bare "." would match every
		// character. Only the part before the first dot is used.
		String[] fileparts = bugreportFile.getName().split(Pattern.quote(".")); 
		File zipFile = null;
		// Example: report "bugreport_A.txt" with filename "desc_B.txt" gives zip
		// "bugreport_A-desc_B.zip"; without filename it is "bugreport_A.zip".
		if (filename != null){
			String errFileparts[] = filename.split(Pattern.quote("."));
			zipFile = new File(folder_name + File.separator + fileparts[0] + "-" + errFileparts[0] +".zip");
		}
		else zipFile = new File(folder_name + File.separator + fileparts[0] +".zip");	


		// Without a dialog, a placeholder file takes slot 2 and the zip becomes
		// "<report>-keycombination.zip". It goes to the private files directory if folder_name is
		// empty.
		if (!b_initErrorDialog) {
			if(folder_name==null || folder_name.isEmpty() || folder_name.length()==0) {
				noErrorDescriptionFile = new File(getFilesDir(), noErrorDescription+".txt");
			}
			else {
				noErrorDescriptionFile = new File(folder_name + File.separator + noErrorDescription+".txt");
			}
			try {
				FileOutputStream fout = new FileOutputStream(noErrorDescriptionFile);
				try {
					fout.write(noErrorDescription.getBytes());
				}			
				finally {
					fout.close();
				}
			}
			catch (Exception e) {
				Log.v("bugreport",">>Could not write into noErrorDescription file");
			}
			// The path is added even if writing the placeholder failed.
			files[2] = noErrorDescriptionFile.getAbsolutePath();
			zipFile = new File(folder_name + File.separator + fileparts[0] + "-" + noErrorDescription +".zip");
		}
		String zFile = folder_name + File.separator + zipFile.getName();
		new Compress(files, zFile).zip();

		// Mail receives the stored connection settings and the zip as its only attachment; a false
		// result from send shows a toast.
		if (mailEnable.equalsIgnoreCase("true")){
			Mail m = new Mail(getApplicationContext(),userid, pwd, sendto, host, port);
			try
			{
				m.addAttachment(zFile);					
				if (m.send()){
					Log.v(TAG, ">>email was passed to Mail background task");
				}
				else {
					//Show a toast if email was not a success
					Toast.makeText(this, "Email was not sent.", Toast.LENGTH_LONG).show();
					Log.v(TAG, ">> email is not sent");
				}

			}
			catch (Exception e){
				//Email Send Failed
				Toast.makeText(this, "There was a problem sending the email.", Toast.LENGTH_LONG).show();
				Log.v(TAG, ">>Could not send email");
			}
		}

		//send zip file to cloud if cloudEnable is true
		if(cloudEnable.equalsIgnoreCase("true")){
			File f = null;
			try {
				f = new File(zFile);
				if (f.exists()) {
					Uri uri = null;
					// With storage enabled the zip is addressed by a file URI. Otherwise it lives
					// in private storage, so a FileProvider content URI plus the read-grant flag
					// lets the receiving app open it.
					if (storageEnable.equalsIgnoreCase("true")){
						uri = Uri.fromFile(f);
					}
					else {
						final String authority = "com.symbol.mxmf.csp.bugreportmgr";
						uri = FileProvider.getUriForFile(getApplicationContext(), authority, f);
					}
					// Explicit intent to the data-analytics receiver service; the URI is sent as
					// data, under DA_URI and under "urlString".
					Intent intent = new Intent();
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);						
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);									
					intent.setData(uri); 
					intent.putExtra(DA_PATH, PATH);						
					intent.putExtra(DA_SENDER, SENDER);
					intent.putExtra(DA_SOURCE, "BugReport");
					intent.putExtra(DA_SCHEME_ID, SCHEME_ID);
					intent.putExtra(DA_TIMESTAMP, System.currentTimeMillis());
					intent.putExtra(DA_TYPE, "da_simpleinterface_upload");
					intent.putExtra(DA_DATA, (Bundle)null);
					// Add URI path of the corresponding file
					intent.putExtra(DA_URI, uri.toString());		
					intent.putExtra(DA_IS_CONTAINS_FILE, true);	
					intent.putExtra(DA_NOTIFICATION, DA_NOTIFICATION_INTENT);
					intent.setComponent(new ComponentName("com.symbol.dataanalytics", "com.symbol.dataanalytics.intentreceiver.DataReceiverService"));
					intent.putExtra("urlString",uri.toString());
					Log.v(TAG, ">>Sending <" + zFile + "> to the cloud");
					intent.putExtra("packagename", "com.symbol.mxmf.csp.bugreportmgr");
					startService(intent);
				}
				else
				{					
					Log.v(TAG, "File: <" + zFile + "> is missing");
					Log.v(TAG, ">>Could not send the file to the cloud");
				}
			}
			catch (Exception e){
				e.printStackTrace();
				//Upload file failed
				Toast.makeText(this, "There was a problem uploading file to cloud storage.", Toast.LENGTH_LONG).show();
				Log.v(TAG, ">>Could not send file to the cloud");
			}
		}
		// Reset even when mail or upload failed, so the next GlobalActions request is accepted.
		b_initErrorDialog = false;
		isDialogState = false;

		// If storage is enabled, delete the files that were put into the zip
		if (storageEnable.equalsIgnoreCase("true")) {
			// With storage enabled, every zipped input is deleted, the placeholder included,
			// leaving only the zip.
			for (int i=0; i<MAX_ZIP_FILES_COUNT; i++) {
				if (files[i] != null) {
					File file = new File(files[i]);
					if (file != null) {
						file.delete();
					}
				}
			}
		}
		// if storage is NOT enabled, this section implements FIFO on the contents of folder_name
		else {
			if (folder_name != null) {
				File f = new File(folder_name); 
				// Valid reference to the folder_name
				if (f != null) {
					File[] fs = f.listFiles();
					if (fs != null && fs.length > 0) {
						// Sorts newest first by modification time so the walk below meets the most
						// recent zips first.
						Arrays.sort(fs, new Comparator<File>() {
			                @Override
			                public int compare(File o1, File o2) {
			                    if (o1.lastModified() > o2.lastModified()) {
			                        return -1;
			                    } else if (o1.lastModified() < o2.lastModified()) {
			                        return 1;
			                    } else {
			                        return 0;
			                    }
			                }
			            });
						int zipFilecount = 0;
						// Keep only the most recent 'MAX_BR_COUNT' zip files and delete everything else
						for (int i=0; i<fs.length; i++) {
							// Every non-zip is deleted and zips past the tenth are deleted.
							// Example: 12 zips plus one text file leaves the 10 newest zips. Any
							// name ending in "zip" counts.
							if (fs[i].toString().endsWith("zip")) {
								zipFilecount++;
								if (zipFilecount > MAX_BR_COUNT) {
									fs[i].delete();
								}
							}
							else {
								fs[i].delete();
							}
						} // for 
					}
				}
			}
		} // if-else; storage is enabled or not
	}

	/**
	 * 1. check the availability of the bug report and screenshot files passed by Shell
	 * @param intent 
	 * */
	private void initShellWork(Intent intent)
	{
		// bugreportFile is replaced only when the extra is present; otherwise the previous value
		// is kept.
		Uri bugreportFileUri = intent.getParcelableExtra("bugreportFile");
		if (bugreportFileUri != null) bugreportFile = new File(bugreportFileUri.getPath());

		if (bugreportFile != null){
			// The screenshot is cleared on every call so an earlier one is never reattached.
			screenshotFile = null;
			if (brProfile != null) {
				Uri screenshotFileUri = null; 
				//check if screenshot is enabled
				if (brProfile.equalsIgnoreCase(PROFILE_NEW) && BugReportMgrCSPCharacteristic.ENABLE_SCREENSHOT.equalsIgnoreCase("false")) {
					Log.v(TAG, "Screenshot disabled");
				}
				else {					
					Log.v(TAG, "Screenshot enabled");
					screenshotFileUri = intent.getParcelableExtra("screenshotFile");
					if (screenshotFileUri != null) 	screenshotFile = new File(screenshotFileUri.getPath());
				}

				if (brProfile.equalsIgnoreCase(PROFILE_NEW)){
					if (storageEnable.equalsIgnoreCase("true") || mailEnable.equalsIgnoreCase("true") || cloudEnable.equalsIgnoreCase("true")){
						Toast.makeText(this, "BRE service started", Toast.LENGTH_LONG).show();
						// Copies the report and screenshot through the content resolver into
						// folder_name under their original names, which is where sendMail looks
						// for them. If opening the report fails, the screenshot copy is skipped as
						// well.
						File brFile = new File(folder_name + File.separator + bugreportFile.getName());
						File ssFile = null;
						// Non-null only when screenshotFileUri is set, which also means
						// screenshotFile was assigned.
						if (screenshotFileUri != null) ssFile = new File(folder_name + File.separator + screenshotFile.getName());
						try {
							InputStream inputBR = getContentResolver().openInputStream(bugreportFileUri);						
							copyInputStreamToFile(inputBR, brFile);
							if (screenshotFileUri != null){
								InputStream inputSS = getContentResolver().openInputStream(screenshotFileUri);
								copyInputStreamToFile(inputSS, ssFile);
							}						
						} catch (FileNotFoundException e1) {
							Log.v(TAG, "File not found!");
							e1.printStackTrace();
						}					
					}

				}else {
					// For other profiles on API level 23 or lower, the file names and this
					// process's pid go to the shell's BugreportService.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
						Intent intentToStatsMgr = new Intent();					
						String sCallerPkgName = "com.android.shell";
						String sCallerClsName = "com.android.shell.BugreportService";
						intentToStatsMgr.setComponent(new ComponentName(sCallerPkgName, sCallerClsName));
						ArrayList<String> file_list = new ArrayList<String>();
						file_list.add(bugreportFile.getName());
						if (screenshotFile != null) file_list.add(screenshotFile.getName());
						intentToStatsMgr.putStringArrayListExtra("file_list", file_list);
						intentToStatsMgr.putExtra("appID", android.os.Process.myPid());
						intentToStatsMgr.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startService(intentToStatsMgr);
					}
				}
			}
		}

	}
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Start-only service: binding returns null.
		return null;
	}

	@Override
	public void onDestroy() 
	{
		// Only shows a toast; no state is saved or cleared.
		Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
	}
	private void copyInputStreamToFile(InputStream in, File file) {

		OutputStream out = null;

		try {
			// write the inputStream to a FileOutputStream
			out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of stream (or 0).
			while((len=in.read(buf))>0){
				out.write(buf,0,len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closes the output if an exception interrupted the copy after the file was opened.
			if (out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
