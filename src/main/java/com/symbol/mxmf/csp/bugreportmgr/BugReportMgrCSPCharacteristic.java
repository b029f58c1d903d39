/*
 * Applies BugReportMgr settings that arrive as XML parameters. handleParameter checks each name
 * against a fixed list and rejects null or empty values. It then dispatches on the name's position
 * in that list to handlers, which record the value in public static fields, switch the bug-report
 * item in the power menu through secure settings, send the profile or screenshot flag to a shell
 * bug-report service on releases newer than M, or apply a restrictions bundle. Each call returns
 * SUCCESS or ERROR, and the message goes into the inherited static lastError. The value fields and
 * the local name list are static, so every instance shares them. Two readers load saved
 * configuration from fixed external-storage paths.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Log;

import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * This class handles the BugReportMgr CSP characteristic parameters, parsing and CSP management.
 */
public class BugReportMgrCSPCharacteristic extends Characteristic {
    
    private static String                   TAG = BugReportMgrCSPCharacteristic.class.getSimpleName();
    private static final String     BRM_TLC = "BugReportMgr";
    
    /** Refers to the characteristic type,param pair in xml; can be 'NONE' or a value */
    public static String  BUGREPORT_PROFILE = "none";
    /**
     * Like BUGREPORT_PROFILE, these hold the last value given to their handler, are shared by all
     * instances and stay "none" until that parameter is applied.
     */
    public static String  ENABLE_BR_IN_PWR_MENU = "none";
    public static String ENABLE_SCREENSHOT = "none";
    public static String DIALOG_TIMEOUT = "none";
    public static String ENABLE_INTENT = "none";

    public static final boolean debug_GetBundleFromSD = false;
    
    
    /** Refers to the result of validations and other general code executions */
    String result = "";

    /** Refers to the result of handleParameterMethod*/
    private int returnVal = Characteristic.SUCCESS;
    
    SimpleDateFormat mDateFormatter;
    
    private Context context;

	/** Valid characteristic parameter names(main) */
    private String[] validParmNames = {"BugReportProfile","EnableBRInPwrMenu","DialogTimeout","SetDialogTimeout","EnableScreenshot","EnableIntent","OemConfigBundle"};
    
    /** Valid characteristic parameter names(local) */
    private static ArrayList<String> validParmNamesListLocal = new ArrayList<String>();
    
    //constructor
    public BugReportMgrCSPCharacteristic(Context context){
    	// Appends these names to the static list in Characteristic, and it does so on every
    	// construction, not only the first.
    	this.initializeParameterNames(validParmNames);
    	this.context=context;
    	//Init local arrays
        if( validParmNamesListLocal.isEmpty())
        {
          // The local list is static and filled only while empty, so it keeps the array's order,
          // and handleParameter's switch relies on that order to pick a case.
          for(int i=0;i<validParmNames.length;i++)
          {
        	  validParmNamesListLocal.add(validParmNames[i]);
          }
        }
    }

    /**
     * Handle a characteristic parameter by performing any setup operations for the specified param
     * 
     * @param String - parmName - the param name
     * @param String - parmValue - the param value
     * @param XmlDoc - doc - document
     */
    @Override
    public int handleParameter(String parmName, String parmValue, XmlDoc doc) throws Exception{
    	// Both are reset on each call so that a status or message from the previous parameter
    	// cannot leak into this one.
    	returnVal = Characteristic.SUCCESS;
    	lastError = "ERR_SUCCESS";
  
        //Check Param type
  	  	if(  !validParmNamesListLocal.contains(parmName) )
	  	{
	      // A name outside the list gets an unsupported-type error document, which is kept in
	      // lastError for the caller.
	      lastError = XmlHelper.createParmErrorString(XmlHelper.createCharErrorDoc(doc, BRM_TLC, XmlDoc.ERR_UNSUPPORTED), 
			      BRM_TLC, parmName, parmValue, "Param type is not supported" );
	      return ERROR;
	  	}
          
  	  	//Validate parm value
  	  	if ( (parmValue==null) || (parmValue.isEmpty()) )
	  	{
  	  		// An empty string counts as missing, just like null, so no handler ever sees an empty
  	  		// value.
  	  		lastError = XmlHelper.createParmErrorString(XmlHelper.createCharErrorDoc(doc, BRM_TLC, XmlDoc.ERR_INVALID), 
  					BRM_TLC, parmName, parmValue, "Param value is null" );
  	  		return ERROR;
	  	}
  	  	
  	  	SharedPreferences settings;
  	  	SharedPreferences.Editor editor;
  	  	
  	  	//Process the Param according to its type 
  	  	switch(validParmNamesListLocal.indexOf(parmName))
  	  	{
  	  	  // Case numbers are the indexes in validParmNames, so reordering that array changes which
  	  	  // handler each name reaches.
  	  	  case 0://BugReportProfile         
  	  	    handle_BugReportProfile(parmValue, context);
  	        this.returnVal = this.SUCCESS;
  	        break;
	
	      case 1://EnableBRInPwrMenu         
	    	  // This is the only handler whose own return value becomes the result; the other
	    	  // cases force SUCCESS.
	    	  this.returnVal = handle_EnableBRInPwrMenu(parmValue, context);
	    	  break;
		
  	  	  
          case 2://DialogTimeout
        	  try{
           		  // Parsing is used only to check the value, and the original string is what gets
           		  // stored: "30000" passes, while "abc" or "1.5" lands in the catch.
           		  Integer.valueOf(parmValue);
        	  } catch (NumberFormatException e) {	
				Log.e(TAG, "Invalid timeout value: " + parmValue);
        		Log.e(TAG, "Using default timout: 60000");	
				//generate error string
				lastError="Invalid timeout value";
				this.returnVal=this.ERROR;
				// On a bad value, the field and the preference under this parameter name both get
				// the default from ErrorDescription. The ERROR result keeps the caller from also
				// saving the rejected text.
				DIALOG_TIMEOUT = Integer.toString(ErrorDescription.DIALOG_TIMEOUT);//Default timeout
				//update pref file with default
				settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
 		        editor = settings.edit();
	   	       	editor.putString(parmName, Integer.toString(ErrorDescription.DIALOG_TIMEOUT));//Default timeout
 		        editor.commit();
				// This break leaves the whole switch, so the assignment of parmValue below is
				// skipped.
				break;
          }
		  DIALOG_TIMEOUT = parmValue;
          this.returnVal = this.SUCCESS;
		  break;
          
          // Accepted with no action here. A SUCCESS result still lets the caller save the value in
          // preferences.
          case 3://SetDialogTimeout
        	this.returnVal = this.SUCCESS;
    		break;
    	
	      case 4://EnableScreenshot         
	    	    handle_EnableScreenshot(parmValue, context);
	    	    this.returnVal = this.SUCCESS;
	    	    break;
	    	    
	      case 5://EnableIntent         
	    	    handle_EnableIntent(parmValue, context);
	    	    this.returnVal = this.SUCCESS;
	    	    break;
	    	    
	      case 6://OemConfigBundle
	    	    // The XML value is turned into a Bundle and handed on with the context; only the
	    	    // returned string decides the outcome.
	    	    Bundle bundle = HandleRestrictionsBundle.convertToBundle(parmValue);
	    	    String back = HandleRestrictionsBundle.applyRestrictions(bundle, context);
	    	    // A null result from applyRestrictions is the only failure signal for this
	    	    // parameter.
	    	    if(back==null){
	    	    	Log.e(TAG,"There were errors processing OemConfigBundle");
	    	    	this.returnVal = this.ERROR;
	    	    }
	    	    else 
				{ 
					this.returnVal = this.SUCCESS;
				}
				
	    	    break;
	    	    
  	      default:
  	    	lastError = XmlHelper.createParmErrorString(XmlHelper.createCharErrorDoc(doc, BRM_TLC, XmlDoc.ERR_UNKNOWN), 
  					BRM_TLC, parmName, parmValue, "Wrong value of param-name" );
  	  		return ERROR;		
  	  }
        
    	return this.returnVal;
    }
    

	/**
	 * Records the value, then compares it without regard to case. "True" sets the secure setting
	 * to 1 only if it reads 0, and "False" sets it to 0 only if it reads 1. Any other text leaves
	 * the setting alone, and the method returns SUCCESS in every case.
	 */
	public static int handle_EnableBRInPwrMenu(String parmValue,Context context){
		int retValue=Characteristic.SUCCESS;
		
		ENABLE_BR_IN_PWR_MENU = parmValue;
		
		if( 0 == parmValue.compareToIgnoreCase("True") )
		{
			// Reads 0 when the setting has never been written, so an unset device counts as
			// disabled.
			int br = Settings.Secure.getInt(context.getContentResolver(),
							Settings.Secure.BUGREPORT_IN_POWER_MENU, 0);	
			if( 0 == br )
			{
				Settings.Secure.putInt(context.getContentResolver(),
						Settings.Secure.BUGREPORT_IN_POWER_MENU, 1);
			}
		}
		else if( 0 == parmValue.compareToIgnoreCase("False") )
		{
			int br = Settings.Secure.getInt(context.getContentResolver(),
							Settings.Secure.BUGREPORT_IN_POWER_MENU, 0);
	
			if( 1 == br )
			{
				Settings.Secure.putInt(context.getContentResolver(),
						Settings.Secure.BUGREPORT_IN_POWER_MENU, 0);
			}
		}
		
		return retValue;
	}
	
	/**
	 * Reads the text file at a fixed path line by line and joins the lines with no separator, so
	 * lines "a" and "b" give "ab". A missing file or read error is printed and yields whatever was
	 * read so far, possibly an empty string.
	 */
	public static  String readSavedData() {
		StringBuffer data = new StringBuffer("");
		try {
			
        	FileInputStream fIn = null;
            File file = new File("/storage/emulated/0/BREConfig.txt");
            fIn = new FileInputStream(file);
			
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader buffreader = new BufferedReader(isr);
	   
			String readString = buffreader.readLine();
			while (readString != null) {
				data.append(readString);
				readString = buffreader.readLine();
			}
				   
			isr.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return data.toString();
	}

	/**
	 * Loads a Bundle saved as raw Parcel bytes. It returns null if the file is missing or reading
	 * fails, and the finally block returns the Parcel to the pool on every path.
	 */
	public Bundle readSavedBundleData() {
		Bundle itemsBack = null;
		  Parcel parcel = Parcel.obtain();
		  try 
		  {
		        File file = new File("/storage/emulated/0/BREConfig/BREConfig");
			     FileInputStream fis = new FileInputStream(file);
			     // The buffer is sized from the channel's byte count, cast to int, and filled with
			     // a single read call.
			     byte[] data = new byte[(int)fis.getChannel().size()];
			     fis.read(data, 0, data.length);
			     fis.close();
	
			     parcel.unmarshall(data, 0, data.length);
			     // After unmarshall the position sits at the end of the data, so it has to be
			     // rewound before readBundle can parse from the start.
			     parcel.setDataPosition(0);   
			     itemsBack = parcel.readBundle();
			     itemsBack.putAll(itemsBack);
			  } 
		  catch (FileNotFoundException e) 
		  {
		     itemsBack = null;
			  } 
		  catch (IOException e) 
		  {
			  itemsBack = null;
		  }
			  finally 
		  {   
		     parcel.recycle();
		  }
		return  itemsBack;
	}

	/**
	 * Handles the BugReportProfile characteristic parameter
	 * @param pv
	 * @param context
	 */
	public static void handle_BugReportProfile(String pv, Context context) {
		
		// The field is updated on every release, but the service is only told about the profile
		// above M.
		BUGREPORT_PROFILE = pv;
		//bugreport-profile
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
			//Sending profileVal to BugreportServiceN in AOSP
			Intent bugServiceN = new Intent();
			String callerPkgName = "com.android.shell";
			String callerClsName = "com.android.shell.BugreportServiceN";
			bugServiceN.setComponent(new ComponentName(callerPkgName, callerClsName));
			// The service receives this process id as "appID" together with the profile under
			// "brProfile"; the screenshot handler reuses the same component with a different
			// extra.
			bugServiceN.putExtra("appID", android.os.Process.myPid());
			bugServiceN.putExtra("brProfile", pv);
			bugServiceN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startService(bugServiceN);
			
		}
	}

	/**
	 * Handles the EnableScreenshot characteristic parameter
	 * @param pv
	 * @param context
	 */
	public static void handle_EnableScreenshot(String pv, Context context) {
		
		// As with the profile, the value is stored first, and the intent goes out only on releases
		// newer than M.
		ENABLE_SCREENSHOT = pv;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
			//Sending EnableScreenshot Value to BugreportServiceN in AOSP
			Intent bugServiceSS = new Intent();
			String callerPkgName = "com.android.shell";
			String callerClsName = "com.android.shell.BugreportServiceN";
			bugServiceSS.setComponent(new ComponentName(callerPkgName, callerClsName));
			bugServiceSS.putExtra("appID", android.os.Process.myPid());
			bugServiceSS.putExtra("EnableScreenshot", pv);
			bugServiceSS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startService(bugServiceSS);
		
		}
			
	}

	/**
	 * Handles the EnableIntent characteristic parameter
	 * @param pv
	 * @param context
	 */
	public static void handle_EnableIntent(String pv, Context context) {
		// Only records the value; nothing else on the device changes here.
		ENABLE_INTENT = pv;
	}

}
