/*
 * Runs as an Android service that configures bug-report handling from XML requests sent by the
 * device's MX framework. When started, it copies its DSD asset to the path named in its register
 * XML, starts MailService, binds to the framework, sends the register XML with a fresh ETV value,
 * then unbinds and stops itself. Bound callers reach processXML through the AIDL stub. That method
 * checks the DSD version and the caller's package, then routes the request through
 * processXMLRequest, which recurses into child characteristics and hands each one to its
 * characteristic class.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.tool.getetv.SymbolSecurityManager;
import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

public class MxBugReportMgrCSPService extends Service
{
	private static final String TAG 			= "MxBugReportMgrCSPService";
    private static final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
    private static final String MX_FRAMEWORK_SERVICE_CLS = "com.symbol.mxmf.MxFrameworkService";  
    private static final String DEVICE_BUILT_IN_TLC = "MxBugReportMgrCSP"; 
    private static final String REGISTER_CSP = "BugReportMgr.xml";
	private static final String CSP_DSD  = "BugReportMgr.dsd";	
	/**
	 * Type names are matched after trimming and ignoring case in processXMLRequest; BRM_TLC also
	 * labels error documents and the stamped DSD version.
	 */
	public static String BRM_TLC = "BugReportMgr";
	
	public static String STORAGE_DETAILS = "StorageDetails";
	public static String MAIL_DETAILS="EmailDetails";
	public static String CLOUD_DETAILS="CloudDetails";
	public static String DIALOG_DETAILS="DialogDetails";	
	
	private static String smPrivKey;
    /**
     * Static, so every instance shares it; processXMLRequest overwrites it for each child and
     * reads it straight away.
     */
    private static int result = 0;
	private String mRegisterCSPString = null;
	/**
	 * Shared by every level of the processXMLRequest recursion: each call first resets it to the
	 * XML it was given, so a child call leaves the child's result here.
	 */
	private String resultStr="";
	private IMxFrameworkService mMxFrameworkService;
	private BugReportMgrCSPCharacteristic mBugReportMgrCSPCharacteristic;
	private CloudCharacteristic mCloudCharacteristic;
	private StorageCharacteristic mStorageCharacteristic;
	private MailCharacteristic mMailCharacteristic;
	private DialogCharacteristic mDialogCharacteristic=null;
	
	@Override
	public void onCreate()
	{
        super.onCreate();
        smPrivKey="PRIVATE_KEY_PLACEHOLDER"; 
	   	// Null if the asset cannot be read, because getXml catches the error.
	   	mRegisterCSPString = getXml(REGISTER_CSP);
				
	    // Takes the first CspMgr inner characteristic and reads its DsdFile parameter as the
	    // destination path for the DSD asset copy.
	    String [] innerCharStrRegCsp = XmlHelper.getXmlStringForInnerCharacteristics(new XmlDoc(mRegisterCSPString), "CspMgr");
	    String sDsdFileNameWithPath  = XmlHelper.getParmValue(new XmlDoc(innerCharStrRegCsp[0]), "DsdFile");
	    transferBytes(CSP_DSD,sDsdFileNameWithPath);//Copy the DSD file to the path given in the register XML
	    
	    Context context = getApplicationContext();
		Intent startMailServiceIntent = new Intent(context, MailService.class);
		startMailServiceIntent.putExtra("source", "BRCSP");
		context.startService(startMailServiceIntent);	    

	}
   
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start triggers one registration round of bind, send, unbind and stop. With
		// START_NOT_STICKY the system does not recreate the service after killing it unless a new
		// start request arrives.
		bindAidlMxFrameworkService();	
		return START_NOT_STICKY;   
	}
	
	@Override
	public void onDestroy()
	{		
        super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{	
		
		return mBugReportMgrCSPBinder;
	}
	
	/* AIDL binder to MxBugReportMgrCSPService */
	private final IMxFrameworkService.Stub mBugReportMgrCSPBinder = new IMxFrameworkService.Stub() {		
         
    	@Override
		public String processXML(String request) 
		{
			String returnString = null;
			// The version check runs before the caller check, so an unauthorized caller sending a
			// newer DSD gets the version error.
			XmlDoc doc = new XmlDoc(request);
			
			//Check version compatibility
            if(!validateDsd(request))
            {
                returnString = XmlHelper.createCharErrorDoc(doc,BRM_TLC , "The DSD version is higher than current supported DSD 7.2").toString();
                return returnString;
            }
                        
            //Reject callers other than MxFramework
            if(!validateCaller())
            {
                returnString = XmlHelper.createCharErrorDoc(doc, BRM_TLC, "Caller is Unauthorized").toString();
                return returnString;
            }
                 
    		//Get the characteristics type for the required
    		String[] strQuery = XmlHelper.getCharacteristicTypes(doc);    		

    		// Only the first top-level characteristic type is dispatched.
    		returnString = processXMLRequest(strQuery[0],doc,request);
    		 
    		// Every result, success or error, is stamped with DSD version 7.2 under BugReportMgr.
    		returnString = XmlHelper.addOrChangeDSDVersion(new XmlDoc(returnString), BRM_TLC, "7.2").toString();
    		

    		return returnString;    		
		}
		
		@Override
		public String processXmlRequest(String sRequest, Map mapExtra) throws RemoteException {
			// Ignores mapExtra and delegates to processXML, so both entry points go through the
			// same checks.
			return processXML(sRequest);
		}
		
		@Override
        public String getValue(String sKey) throws RemoteException {
			// No keys are served; every lookup returns null.
			return null;
		}
		
	};
	
	/* Utility functions to get the .dsd and register CSP */
	private String getXml(String fileName) 
	{
		try 
		{ 
			BufferedReader br = new BufferedReader( new InputStreamReader( getAssets().open(fileName) ) ); 
			String line; 
			StringBuilder sb = new StringBuilder();
	
			while(( line = br.readLine()) != null ) 
			{ 
			    // Each line is trimmed and joined with no separator, so the lines "  <a>" and "
			    // <b/>" become "<a><b/>"; whitespace inside a line is kept.
			    sb.append( line.trim());
			} 
			br.close();
		    return sb.toString(); 
		} 
		catch (Exception e) 
		{ 
		    // Read errors are printed and null is returned.
		    e.printStackTrace(); 
		}
	
		return null;
			
    }
	
    public void transferBytes(String inputFileName,String sOutputfileName)
	{
		final int length = 1024;
		OutputStream myOutput = null;
		try
		{	
			/* Open the asset as the input stream */
			InputStream myInput = getAssets().open(inputFileName);
	
			/* Open the target file as the output stream */
			myOutput = new FileOutputStream(sOutputfileName);
			
			/* Transfer bytes from the inputfile to the outputfile */
			byte[] buffer = new byte[length];
			int noofBytes = 0;
			// read returns -1 at end of stream, which ends the loop; data moves in chunks of at
			// most 1024 bytes.
			while((noofBytes = myInput.read(buffer)) > 0)
			{
				myOutput.write(buffer, 0, noofBytes);
			}

			/* Close the streams */
			myOutput.flush();
			myOutput.close();
			// Nulled after closing so the finally block does not close it a second time.
			myOutput = null;
			myInput.close();
			myInput = null;
			// Readable by the framework, writable by this app alone.
			Runtime.getRuntime().exec(new String[] {"chmod", "644", sOutputfileName});
		}
		catch (Exception e)
		{
		    // Errors are only logged; the caller cannot tell whether the copy happened.
		    Log.d(TAG, "Handled exception in transferBytes()");
		}
		finally
		{			
			if(myOutput != null)
			{
				try
				{
					myOutput.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}		
    }
	
		
/******************** IPC methods with other services *******************/

    private void bindAidlMxFrameworkService()
    {
        Intent bindServiceIntent = new Intent();
        // An explicit component makes the bind reach only the framework service; BIND_AUTO_CREATE
        // starts that service if it is not running.
        bindServiceIntent.setComponent(new ComponentName(MX_FRAMEWORK_PKG, MX_FRAMEWORK_SERVICE_CLS));
        bindService(bindServiceIntent, mAidlMxFrameworkServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mAidlMxFrameworkServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mMxFrameworkService = IMxFrameworkService.Stub.asInterface(service);

            try
            {
            	 XmlDoc xdRegisterCSPString = new XmlDoc(mRegisterCSPString);
                 
                 SymbolSecurityManager sm = new SymbolSecurityManager();
                 String sETV =sm.getETV(smPrivKey);

                 // The register XML sent to the framework has its CspMgr ETV parameter replaced
                 // with a value computed by SymbolSecurityManager from smPrivKey.
                 XmlDoc xdETV = XmlHelper.changeParmValue(xdRegisterCSPString, "CspMgr", "ETV", sETV);
                 String sNewRegisterCSPString = xdETV.toString();
                 if (mMxFrameworkService != null)
                     mMxFrameworkService.processXmlRequest(sNewRegisterCSPString, null);
            }
            catch (RemoteException e)
            {
                Log.d(TAG, "Handled exception in onServiceConnected()");
            }
            // Unbind and stop run even after a RemoteException, so each start makes exactly one
            // registration attempt.
            unbindService(mAidlMxFrameworkServiceConnection);
          	stopSelf();
            
        }

        public void onServiceDisconnected(ComponentName className)
        {
        	mMxFrameworkService = null;
        }
    };
    
	/**
	 * Dispatches one characteristic by its type name and returns the resulting XML string. For
	 * BugReportMgr it first recurses into each direct child. With children [StorageDetails,
	 * EmailDetails], StorageDetails is processed and merged first. If EmailDetails then comes back
	 * changed, it is merged as an error and returned at once, so the parent's own parameters are
	 * not handled and MailService is not started.
	 */
	private String processXMLRequest(String strQuery,XmlDoc doc,String inputxml) 
	{
		String[] subCharType=null;
		String[] innerCharStringArray = null;		
		resultStr = inputxml;
		
        if(strQuery.trim().equalsIgnoreCase(BRM_TLC))
		{
			subCharType = XmlHelper.getInnerCharTypesOneLvl(doc, BRM_TLC);
			
			if(!(subCharType== null || subCharType .equals("")))
			{
			 innerCharStringArray = XmlHelper.getXmlStringForInnerCharacteristics(doc, BRM_TLC);		 
			 for(int z=0;z<subCharType.length;z++)
			 {
				String innerCharResult = processXMLRequest(subCharType[z], new XmlDoc(innerCharStringArray[z]),innerCharStringArray[z]);
				// A child comes back unchanged when it succeeds; an error marks it.
				result = innerCharResult.equals(innerCharStringArray[z]) ? Characteristic.SUCCESS : Characteristic.ERROR;
				if(result==Characteristic.SUCCESS)
				{
					// The merged doc carries each successful child's result into the next
					// iteration and into the parent's handleAllParameters.
					doc=XmlHelper.mergeCharIntoDoc(doc, subCharType[z], new XmlDoc(innerCharResult));
					resultStr = doc.toString();
				}
				else if(result==Characteristic.EXCEPTION)
	            {
					doc=XmlHelper.mergeCharIntoDoc(doc, subCharType[z], new XmlDoc(innerCharResult));
					resultStr = doc.toString();
	            }
				else if(result==Characteristic.ERROR)
    			{
					resultStr = XmlHelper.mergeCharIntoDoc(doc, subCharType[z], new XmlDoc(innerCharResult)).toString();
    				// Later children are skipped once one fails.
    				return resultStr;
        	 	}
			 }
			}
				 // Parent parameters run after all children succeed, or when there are no
				 // children, and they receive the merged document.
				 mBugReportMgrCSPCharacteristic  = new BugReportMgrCSPCharacteristic(getApplicationContext());
				 resultStr = mBugReportMgrCSPCharacteristic.handleAllParameters(doc, BRM_TLC, resultStr,getApplicationContext());
				 
				 	Context context = getApplicationContext();
					// MailService is started with source BRCSP after each completed BugReportMgr
					// request, as in onCreate.
					Intent startMailServiceIntent = new Intent(context, MailService.class);
					startMailServiceIntent.putExtra("source", "BRCSP");
					context.startService(startMailServiceIntent);
				 				
	 	}
	    
		else if(strQuery.trim().equalsIgnoreCase(STORAGE_DETAILS))
		{
			mStorageCharacteristic  = new StorageCharacteristic(getApplicationContext());
			resultStr = mStorageCharacteristic.handleAllParameters(doc, STORAGE_DETAILS, resultStr,getApplicationContext());
		}
			
        else if(strQuery.trim().equalsIgnoreCase(MAIL_DETAILS))
		 {
			mMailCharacteristic  = new MailCharacteristic(getApplicationContext());
			resultStr = mMailCharacteristic.handleAllParameters(doc, MAIL_DETAILS, resultStr,getApplicationContext());
	     }
        
        
		else if(strQuery.trim().equalsIgnoreCase(CLOUD_DETAILS))
		 {
			mCloudCharacteristic  = new CloudCharacteristic(getApplicationContext());
			resultStr = mCloudCharacteristic.handleAllParameters(doc, CLOUD_DETAILS, resultStr,getApplicationContext());
	     }
		else if(strQuery.trim().equalsIgnoreCase(DIALOG_DETAILS)) {
			// Created once and kept in the field, so its state carries over between requests; the
			// other characteristics are rebuilt on every call.
			if (mDialogCharacteristic ==null) {
				mDialogCharacteristic  = new DialogCharacteristic(getApplicationContext());
			}
			resultStr = mDialogCharacteristic.handleAllParameters(doc, DIALOG_DETAILS, resultStr,getApplicationContext());
		}

        else
		{
			// Unknown type names produce an unsupported-type error under BugReportMgr.
			doc = XmlHelper.createCharErrorDoc(doc, BRM_TLC, XmlDoc.ERR_UNSUPPORTED);
	  		resultStr = XmlHelper.createParmErrorString(doc, BRM_TLC, strQuery, strQuery,XmlDoc.ERR_UNSUPPORTED);
		}

        return resultStr;
	}
	
    /* Validates the DSD version */	
    private boolean validateDsd(String xmlRequest) 
    {
        XmlDoc doc = new XmlDoc(xmlRequest);
        String xmlDsdVersion = XmlHelper.getDSDVersion(doc, BRM_TLC);
        
        // A missing version is accepted. Otherwise the request's version is parsed as a float and
        // must not exceed 7.2: "7.1" and "7.2" pass, while "8.0" fails. A non-numeric version
        // makes Float.valueOf throw NumberFormatException, which is not caught here.
        if (xmlDsdVersion != null) 
        {
            float xmlDsdFloat = Float.valueOf(xmlDsdVersion);
            float dsdFileFloat = Float.valueOf("7.2");
            if (dsdFileFloat >= xmlDsdFloat)
                return true;
        } 
        
        else
        {
            return true;
        }       
        
        return false;
    }
    
    /* Validates the caller which is only MxFramework for now */
    private boolean validateCaller()
    {
        // Must run inside the incoming binder call, where getCallingUid reports the caller rather
        // than this process; the package name is compared ignoring case.
        int callingUid = Binder.getCallingUid();       
        return getPackageManager().getNameForUid(callingUid).equalsIgnoreCase(MX_FRAMEWORK_PKG);
    }
}
