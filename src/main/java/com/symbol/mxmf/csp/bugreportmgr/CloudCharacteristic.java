package com.symbol.mxmf.csp.bugreportmgr;

import android.content.Context;

import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.util.ArrayList;

/**
 * Characteristic with the single parameter CloudEnable, whose value is kept only in the static
 * CLOUD_ENABLE.
 */
public class CloudCharacteristic extends Characteristic
{
	private static String TAG = CloudCharacteristic.class.getSimpleName();
	private static final String     CLOUD_DETAILS_TLC = "CloudDetails";

	/** Refers to the characteristic type,param pair in xml; can be 'NONE' or a value */
	public static String  CLOUD_ENABLE   = "none";


	/** Refers to the result of validations and other general code executions */
	String result = "";
	/** Refers to the result of handleParameterMethod*/
	private int returnVal = Characteristic.SUCCESS;


	/** Valid characteristic parameter names(local) */
	private static ArrayList<String> validParmNamesListLocal = new ArrayList<String>();

	/** Valid characteristic parameter names(main) */
	private static String[] validParmNames = {"CloudEnable"};



	//constructor
	public CloudCharacteristic( Context context )
	{
		this.initializeParameterNames( validParmNames );
		// The local list is static and filled only on the first construction, so index 0 is always
		// CloudEnable.
		CloudCharacteristic.InitParamArray();
	}

	public static void InitParamArray()
	{
		//Init local arrays
		if( validParmNamesListLocal.isEmpty() ) {
			for (int i = 0; i < validParmNames.length; i++) {
				validParmNamesListLocal.add( validParmNames[i] );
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
		returnVal = Characteristic.SUCCESS;
		lastError = "ERR_SUCCESS";

		//Check Param type
		if(  !validParmNamesListLocal.contains(parmName) )
		{
			// Unknown names are rejected before the value check, so a null value with an unknown
			// name reports unsupported.
			lastError = XmlHelper.createParmErrorString(XmlHelper.createCharErrorDoc(doc, CLOUD_DETAILS_TLC, XmlDoc.ERR_UNSUPPORTED), 
					CLOUD_DETAILS_TLC, parmName, parmValue, "Param type is not supported" );
			return ERROR;
		}

		//Validate parm value
		if ( (parmValue==null) || (parmValue.isEmpty()) )
		{
			lastError = XmlHelper.createParmErrorString(XmlHelper.createCharErrorDoc(doc, CLOUD_DETAILS_TLC, XmlDoc.ERR_INVALID), 
					CLOUD_DETAILS_TLC, parmName, parmValue, "Param value is null" );
			return ERROR;
		}

		//Process the Param according to its type 
		switch(validParmNamesListLocal.indexOf(parmName))
		{
			// Any non-empty value is accepted without checking its contents.
			case 0://CloudEnable         
				handle_CloudEnable( parmValue );
				this.returnVal = this.SUCCESS;
				break;

			default:
				lastError = XmlHelper.createParmErrorString(XmlHelper.createCharErrorDoc(doc, CLOUD_DETAILS_TLC, XmlDoc.ERR_UNKNOWN), 
						CLOUD_DETAILS_TLC, parmName, parmValue, "Wrong value of param-name" );
				return ERROR;		
		}

		return this.returnVal;
	}


	/**
	 * Handles the CloudEnable characteristic parameter
	 * @param pv
	 */
	public static void handle_CloudEnable( String pv )
	{
		// The value is stored as given, case preserved.
		CLOUD_ENABLE = pv;
	}
}
