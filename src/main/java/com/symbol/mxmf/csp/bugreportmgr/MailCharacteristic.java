/*
 * Holds the email settings for bug reports in static fields that the handle_ setters overwrite,
 * shared by all instances and by the restrictions-bundle path, which calls the setters directly.
 * handleParameter is the XML path: it rejects names outside the six known ones, and null or empty
 * values, by putting an error document in lastError. It then routes by the name's index in
 * validParmNamesListLocal. The constructor fills that list through InitParamArray, and it must be
 * filled before handleParameter runs, or every name is rejected.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.content.Context;

import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.util.ArrayList;

public class MailCharacteristic extends Characteristic {
	private Context context;
    private int returnVal = SUCCESS;
    private static final String MAIL_DETAILS_TLC = "EmailDetails";
    private static String TAG = "MailCharacteristic";
	
    /**
     * Order matters, because the index in this array picks the switch case, e.g. "EmailSendTo" is
     * index 3 and goes to handle_EmailSendTo.
     */
    private static String[] validParmNames = new String[] { "EmailEnable", "EmailSendersID", "EmailSendersPassword",
			"EmailSendTo", "EmailSMTPHost", "EmailSMTPPort"};
    private static ArrayList<String> validParmNamesListLocal   = new ArrayList<String>();
    
    
    
	/**
	 * "none" stays until a setter runs.
	 */
	public static String MAIL_ENABLE = "none";
	public static String MAIL_ID = "none";
	public static String MAIL_PASSWORD = "none";
	public static String MAIL_SENDTO = "none";
	public static String MAIL_HOST = "none";
	public static String MAIL_PORT = "none";
	
	
	String result = "";
	
	public MailCharacteristic(Context context) {
		initializeParameterNames(validParmNames);
		this.context = context;
		InitParamArray();
		
	}
	
	public static void InitParamArray() {
		
		// The isEmpty guard keeps repeated construction from adding duplicate names.
		if(validParmNamesListLocal.isEmpty()) {
    		for (int i = 0; i < validParmNames.length; i++) {
    			validParmNamesListLocal.add(validParmNames[i]);
    		}
    	}
	}

	@Override
	public int handleParameter(String lParamName, String lParamValue,
			XmlDoc aDoc) throws Exception {

		returnVal = SUCCESS;
		lastError = "ERR_SUCCESS";
		int pt = 0;
		
		if (!validParmNamesListLocal.contains(lParamName)) {
			lastError = XmlHelper.createParmErrorString(XmlHelper
					.createCharErrorDoc(aDoc, MAIL_DETAILS_TLC,
							XmlDoc.ERR_UNSUPPORTED), MAIL_DETAILS_TLC,
					lParamName, lParamValue, "Param type is not supported");
			return ERROR;
		}

		// Empty values are rejected here, whereas the bundle path passes a trimmed empty string
		// straight to the setters.
		if ((lParamValue == null) || (lParamValue.isEmpty())) {
			lastError = XmlHelper.createParmErrorString(XmlHelper
					.createCharErrorDoc(aDoc, MAIL_DETAILS_TLC,
							XmlDoc.ERR_INVALID), MAIL_DETAILS_TLC, lParamName,
					lParamValue, "Param value is null");
			return ERROR;
		}

		pt = validParmNamesListLocal.indexOf(lParamName);
		switch (pt) {
		case 0:
			handle_EmailEnable(lParamValue);
			returnVal = SUCCESS;
			break;
		case 1:
			handle_EmailSendersID(lParamValue);
			returnVal = SUCCESS;
			break;
		case 2:
			handle_EmailSendersPassword(lParamValue);
			returnVal = SUCCESS;
			break;
		case 3:
			handle_EmailSendTo(lParamValue);
			returnVal = SUCCESS;
			break;
		case 4:
			handle_EmailSMTPHost(lParamValue);
			returnVal = SUCCESS;
			break;
		case 5:
			handle_EmailSMTPPort(lParamValue);
			returnVal = SUCCESS;
			break;
			
		// The contains check above limits indexOf to 0 through 5, so this runs only if the list
		// grows beyond the cases.
		default:
			lastError = XmlHelper.createParmErrorString(XmlHelper
					.createCharErrorDoc(aDoc, MAIL_DETAILS_TLC,
							XmlDoc.ERR_UNKNOWN), MAIL_DETAILS_TLC, lParamName,
					lParamValue, "Wrong value of param-name");
			return ERROR;
		}
		
		return returnVal;
	}
	
	/**
	 * Setters store the value unchanged with no format check; the port, for instance, stays a
	 * string.
	 */
	public static void handle_EmailEnable(String aParamVal) {
		MAIL_ENABLE = aParamVal;
	}

	public static void handle_EmailSendersID(String aParamVal) {
		MAIL_ID = aParamVal;
	}
	public static void handle_EmailSendersPassword(String aParamVal) {
		MAIL_PASSWORD = aParamVal;
	}
	public static void handle_EmailSendTo(String aParamVal) {
		MAIL_SENDTO = aParamVal;
	}
	public static void handle_EmailSMTPHost(String aParamVal) {
		MAIL_HOST = aParamVal;
	}
	public static void handle_EmailSMTPPort(String aParamVal) {
		MAIL_PORT = aParamVal;
	}
	

}
