/*
 * Applies the StorageDetails settings of a bug report configuration to the static fields
 * STORAGE_ENABLE and BUGREPORT_FILEPATH. handleParameter checks each name/value pair against the
 * two supported names and writes an XML error into the response document for an unknown name or an
 * empty value. Otherwise it dispatches by the name's position in the list. StorageEnable set to
 * "false" points the report path at a bugreports folder in app-private storage, and
 * BugReportFilePath creates the given directory or falls back to external storage. The result code
 * is static, so all instances share it.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.io.File;
import java.util.ArrayList;

public class StorageCharacteristic extends Characteristic{
	private static String TAG = StorageCharacteristic.class.getSimpleName();
	/**
	 * Static because the static handlers also set it, and handleParameter returns whatever value
	 * it holds at the end.
	 */
	private static int returnVal = SUCCESS;
	
	public static String STORAGE_ENABLE = "none";
	public static String BUGREPORT_FILEPATH = "none";	
	
	String result = "";
	
	private final static String STORAGE_DETAILS_TLC = "StorageDetails";
	private String validParmNames[] = {"StorageEnable", "BugReportFilePath"};
	/**
	 * Filled only by the first constructor call and shared by all instances; the switch in
	 * handleParameter depends on its order, StorageEnable at index 0 and BugReportFilePath at
	 * index 1.
	 */
	private static ArrayList<String> validParmNamesListLocal = new ArrayList<String>();
	private Context context;
	
	
	public StorageCharacteristic(Context appContext)
	{
		// initialize parameter names
		super.initializeParameterNames(this.validParmNames);
		this.context = appContext;
		
		if (validParmNamesListLocal.isEmpty())
		{
			for (int index=0; index<this.validParmNames.length; index++) {
				validParmNamesListLocal.add(this.validParmNames[index]);
			}
		}
	}
		
	@Override
	public int handleParameter(String paramName, String paramValue, XmlDoc responseDoc) throws Exception 
	{
		// Reset on every call so that an error from an earlier parameter does not carry over into
		// this one.
		returnVal = SUCCESS;
		lastError = "ERR_SUCCESS";
		
		if (!validParmNamesListLocal.contains(paramName)) {
			lastError = XmlHelper.createParmErrorString(
					XmlHelper.createCharErrorDoc(responseDoc, 
							StorageCharacteristic.STORAGE_DETAILS_TLC, 
							XmlDoc.ERR_UNSUPPORTED), 
					StorageCharacteristic.STORAGE_DETAILS_TLC,
					paramName, 
					paramValue, 
					"Param type is not supported");
			
			returnVal = ERROR;						
		} else if (paramValue == null || paramValue.isEmpty()) {			
			lastError = XmlHelper.createParmErrorString(
					XmlHelper.createCharErrorDoc(responseDoc, 
							StorageCharacteristic.STORAGE_DETAILS_TLC, 
							XmlDoc.ERR_INVALID), 
							StorageCharacteristic.STORAGE_DETAILS_TLC,
							paramName, 
							paramValue, 
							"Param value is null");
			
			returnVal = ERROR;		
		} else {	
			
			switch (validParmNamesListLocal.indexOf(paramName)) {			
				case 0:
					handle_StorageEnable(paramValue, this.context);
					returnVal = SUCCESS;
					break;
					
				case 1:
					// SUCCESS is set before the call so that the handler's fallback can overwrite
					// it with ERROR, and that ERROR is what gets returned.
					returnVal = SUCCESS;
					handle_BugReportFilePath(paramValue, this.context);					
					break;
							
				default:
					//Unknown parameter
					lastError = XmlHelper.createParmErrorString(
							XmlHelper.createCharErrorDoc(responseDoc, 
									StorageCharacteristic.STORAGE_DETAILS_TLC, 
									XmlDoc.ERR_UNKNOWN), 
							StorageCharacteristic.STORAGE_DETAILS_TLC,
							paramName, 
							paramValue, 
							"Wrong value of param-name");
					
					returnVal = ERROR;
					return returnVal;				
			}
		}
		
		return returnVal;
	}	
	
	/**
	 * Any value other than "false", compared without case, is only recorded and leaves
	 * BUGREPORT_FILEPATH unchanged.
	 */
	public static void handle_StorageEnable(String value, Context context){
		StorageCharacteristic.STORAGE_ENABLE = value;
		
		if (StorageCharacteristic.STORAGE_ENABLE.equalsIgnoreCase("false"))
		{
			StorageCharacteristic.BUGREPORT_FILEPATH = context.getApplicationContext().getFilesDir().toString() + "/bugreports";							

			File storagemgrfolder = new File(StorageCharacteristic.BUGREPORT_FILEPATH);
			if (!storagemgrfolder.exists()) {
				// mkdir creates a single level, which is enough here because the app's files
				// directory is its parent.
				storagemgrfolder.mkdir();
			}
		}
	}
	
	/**
	 * If the value is an existing directory or mkdirs can create it, the value becomes the path.
	 * Otherwise the external storage bugreports folder is used and an error is reported.
	 */
	public static void handle_BugReportFilePath(String value, Context context) {
		File bugReportFile = new File(value);
		if (!bugReportFile.isDirectory()) 
		{
			bugReportFile.mkdirs();
			if (!bugReportFile.isDirectory()) 
			{
				Log.e(TAG, "Invalid directory: "+value);
				
				String path = Environment.getExternalStorageDirectory() + File.separator + "bugreports";
				
				File defaultReportsFolder = new File(path);
				if (!defaultReportsFolder.exists()) {
					defaultReportsFolder.mkdirs();
				}
				
				BUGREPORT_FILEPATH = path;
				
				// commit writes synchronously, so the fallback path is saved
				// before this returns.
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("BugReportFilePath", path);
				editor.commit();

				Log.e(TAG, "Using default path: " + BUGREPORT_FILEPATH);
				// lastError must be static for this static method to assign it, so the message
				// reaches the next read of lastError on any instance.
				lastError = "Invalid storage path";
				returnVal = ERROR;
				return;
			}
		}
		BUGREPORT_FILEPATH = value;
	}
}
