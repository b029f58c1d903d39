/*
 * Reads a managed-restrictions Bundle, checks each known value, stores the accepted ones in the
 * bug report shared preferences and passes them to the matching characteristic handlers.
 * applyRestrictions works in a fixed order: top-level settings, then the storage, cloud and email
 * sub-bundles, then the dialog element array. Each lookup adds the prefix "bugreport" to the
 * parameter name and gets null when the key is absent or the value fails its check. A failed
 * DialogTimeout or BugReportFilePath check sets BugReportMgrCSPCharacteristic.lastError and ends
 * the run before the editor is committed. convertToBundle turns a Base64 string holding a
 * marshalled Parcel back into a Bundle.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class HandleRestrictionsBundle {
	private static String TAG = "HandleRestrictionsBundle";
	private static final String KEY_PREFIX = "bugreport";
	
	/**
	 * Applies Restrictions provided by an AppRestrictionsBundle
	 * @param bundle the restrictions bundle
	 * @param context the context used for the shared preferences
	 * @return "Processed BRE bundle" when processed, otherwise null
	 */
	public static String applyRestrictions(Bundle bundle, Context context) {
		if(bundle == null || context == null) {
			return null;
		}
			String result = null;
			
			// Edits go into one editor and are written only by the commit at the end, so a run
			// that returns early saves nothing, even though handlers called before that point have
			// already run.
			SharedPreferences BugReportMgrPrefs = context.getSharedPreferences(Characteristic.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = BugReportMgrPrefs.edit();		

			String pv = validateAndSaveParam("BugReportProfile", editor, bundle);
        	if(pv != null) {
        		BugReportMgrCSPCharacteristic.handle_BugReportProfile(pv, context);
        	}
        	
			pv = validateAndSaveParam("EnableBRInPwrMenu", editor, bundle);
			if(pv != null) {
				BugReportMgrCSPCharacteristic.handle_EnableBRInPwrMenu(pv, context);
			}
			
			// Cleared so that the check after DialogTimeout sees only an error from that
			// validation, not one left behind by the earlier handlers.
			BugReportMgrCSPCharacteristic.lastError = "ERR_SUCCESS";
			
			pv = validateAndSaveParam("DialogTimeout", editor, bundle);
			if(pv != null) {
				BugReportMgrCSPCharacteristic.DIALOG_TIMEOUT = pv;
			}
			else {
				// Null with lastError still ERR_SUCCESS means the key was simply absent, which is
				// allowed; a non-integer value returns null without committing.
				if(!BugReportMgrCSPCharacteristic.lastError .equalsIgnoreCase("ERR_SUCCESS")){
					return result;
				}
			}

			pv = validateAndSaveParam("EnableScreenshot", editor, bundle);
			if(pv != null) {
				BugReportMgrCSPCharacteristic.handle_EnableScreenshot(pv, context);
			}
			
			pv = validateAndSaveParam("EnableIntent", editor, bundle);
			if(pv != null) {
				BugReportMgrCSPCharacteristic.handle_EnableIntent(pv, context);
			}
			
			
			// Keys inside sub-bundles also carry the prefix, e.g. "bugreportStorageEnable".
			Bundle sv = bundle.getBundle("bugreportStorageDetails");
			
			if(sv != null) {
				pv = validateAndSaveParam("StorageEnable", editor, sv);
				if(pv != null) {
					StorageCharacteristic.handle_StorageEnable(pv, context);
				}
						
				// Reset again so that the check below reacts only to a BugReportFilePath failure.
				BugReportMgrCSPCharacteristic.lastError = "ERR_SUCCESS";
				pv = validateAndSaveParam("BugReportFilePath", editor, sv);
				if(pv != null) {
					StorageCharacteristic.handle_BugReportFilePath(pv, context);
				}
				else {
					if(!BugReportMgrCSPCharacteristic.lastError .equalsIgnoreCase("ERR_SUCCESS")){
						return result;
					}
				}
				
			}
			
			
			 sv = bundle.getBundle("bugreportCloudDetails");
			
			if(sv != null) {
				Log.d(TAG, "Got CloudDetails bundle");
				pv = validateAndSaveParam("CloudEnable", editor, sv);
				if(pv != null) {
					CloudCharacteristic.handle_CloudEnable(pv);
				}
			}
			sv = bundle.getBundle("bugreportEmailDetails");
			
			if(sv != null) {
				Log.d(TAG, "Got EmailDetails bundle");
				pv = validateAndSaveParam("EmailEnable", editor, sv);
				if(pv != null) {
					MailCharacteristic.handle_EmailEnable(pv);
				}
				
				pv = validateAndSaveParam("EmailSendTo", editor, sv);
				if(pv != null) {
					MailCharacteristic.handle_EmailSendTo(pv);
				}
				
				pv = validateAndSaveParam("EmailSendersID", editor, sv);
				if(pv != null) {
					MailCharacteristic.handle_EmailSendersID(pv);
				}
				
				pv = validateAndSaveParam("EmailSendersPassword", editor, sv);
				if(pv != null) {
					MailCharacteristic.handle_EmailSendersPassword(pv);
				}
				
				pv = validateAndSaveParam("EmailSMTPHost", editor, sv);
				if(pv != null) {
					MailCharacteristic.handle_EmailSMTPHost(pv);
				}
				
				pv = validateAndSaveParam("EmailSMTPPort", editor, sv);
				if(pv != null) {
					MailCharacteristic.handle_EmailSMTPPort(pv);
				}
			}
			
			
			 Parcelable[] dialogElems = bundle.getParcelableArray("bugreportDialogElements");
			 
			 if(dialogElems != null) {
				 Log.d(TAG, "Got DialogElements. Length: " +dialogElems.length );
				 
				 // Any non-empty array replaces the dialog: it is cleared first and closed with
				 // LayoutEnd after the loop. An empty array skips the clear but still sends
				 // LayoutEnd.
				 if(dialogElems.length >= 1) {
					 DialogCharacteristic.InitParamArray();
					 DialogCharacteristic.handle_DialogAction("DialogAction", "ClearDialog", context);
				 }
				 
				 for(int i=0; i<dialogElems.length; i++) {
					 // Each element is cast to Bundle; null entries are skipped.
					 Bundle s = (Bundle)dialogElems[i];
					 if(s == null)
							 continue;
					 
					 Log.i(TAG,"Array element: "+i);
		                // The keys are only logged.
		                Iterator<String> itr = s.keySet().iterator();
		                while (itr.hasNext()) {
		                    String key = itr.next();
		                    Log.i(TAG,"key: "+key);
		                }
					 
		                // This key is passed whole, with no prefix added, and only the four
		                // supported type names come back non-null.
		                pv = validateDialogActionElement("bugreportDialogElementType", s);
						if(pv != null){
							// Text-bearing types send the action and then its text; if the text
							// key is missing, the whole element is dropped.
							if(pv .equals("AddErrorNameTextBox")) {
								 String ddv = validateDialogElement("bugreportDialogElementTypeErrorNameTextBoxText", s);
								 if(ddv != null) {
									 DialogCharacteristic.handle_DialogAction("DialogAction", pv, context);            			 
		            				 DialogCharacteristic.handle_DialogAction("FileNameTextBox", ddv, context);
								 }
							 }
							 else if(pv .equals("AddLabel")) {
								 String ddv = validateDialogElement("bugreportDialogElementTypeLabelText", s);
								 if(ddv != null) {
									 DialogCharacteristic.handle_DialogAction("DialogAction", pv, context);            			 
		            				 DialogCharacteristic.handle_DialogAction("Label", ddv, context);
								 }
							 }
							 else if(pv .equals("AddTextBox")) {
								 String ddv = validateDialogElement("bugreportDialogElementTypeTextBoxText", s);
								 if(ddv != null) {
									 DialogCharacteristic.handle_DialogAction("DialogAction", pv, context);            			 
		            				 DialogCharacteristic.handle_DialogAction("TextBox", ddv, context);
								 }
							 }
							 else if(pv .equals("AddVoiceRecordButton")) {
							 
									 // A voice record button takes no text, so only the action is
									 // sent.
									 DialogCharacteristic.handle_DialogAction("DialogAction", pv, context); 
	            				
							 }
							 else {
								 Log.d(TAG, "Invalid DialogElementType");
							 }
						}
				 }
				 DialogCharacteristic.handle_DialogAction("DialogAction", "LayoutEnd", context);
			 }
			 
			
			// Commit the shared preferences
			editor.commit();	
			// Reached only when no validation aborted the run.
			result = "Processed BRE bundle";
			
		return result;
	}

	/**
	 * Returns the trimmed value of pn only when it is one of the four element types; an absent or
	 * other value gives null. Matching is case-sensitive, so " AddLabel " trims to "AddLabel" and
	 * passes, while "addlabel" fails.
	 */
	private static String validateDialogActionElement(String pn, Bundle b) {
		String pv = null;
		if( b != null) {
			Log.d(TAG, "validateDialogActionElement pn: " + pn);
			pv = b.getString(pn);
			if(pv ==  null) {
				Log.d(TAG, "No value for <" + pn + "> key");
				return null;
			}
			
			Log.d(TAG, "Value: " + pv);
			pv = pv.trim();
			
			if( (pv != null) && 
				( (pv.equals("AddErrorNameTextBox")) || (pv.equals("AddLabel")) || (pv.equals("AddTextBox")) || (pv.equals("AddVoiceRecordButton")) ) ) {
				Log.d(TAG, "DialogAction: pv: "+pv);
			}
			else {
				pv = null;
			}
		}
	
		return pv;
	}
	/**
	 * Returns the trimmed value, or null when the key is absent; an empty string passes unchanged.
	 */
	private static String validateDialogElement(String pn, Bundle b) {
		String pv;
		pv = b.getString(pn);
		if(pv != null) {
			pv = pv .trim();
			Log.d(TAG, pn+" = "+pv );
		}
		else {
			Log.e(TAG, "Error!!! Param " + pn + " is null");
		}
	
		return pv;
	}
	/**
	 * Reads "bugreport"+pn, trims it and applies the rule for that name: BugReportProfile must be
	 * old or new in any case, DialogTimeout must parse as an int, BugReportFilePath must be a
	 * directory that exists or can be created, email fields are taken as given, and every other
	 * name must be true or false in any case. An accepted value is put under the unprefixed pn and
	 * returned; otherwise the result is null.
	 */
	private static String validateAndSaveParam(String pn, SharedPreferences.Editor editor, Bundle b) {
		String pv = "";
		String ret = null;
		
		
		pv = b.getString(KEY_PREFIX+pn);
		
		if(pv != null) {
			pv = pv .trim();
			// The sender password is kept out of the log.
			if(!pn.equalsIgnoreCase("EmailSendersPassword"))  {
			Log.d(TAG, "Setting "+pn+" to "+pv );
			}
		}
		else {
			return null;
		}
		
		if(pn .equals("BugReportProfile")) {
			if (pv.equalsIgnoreCase("old") || (pv.equalsIgnoreCase("new"))) {
				editor.putString(pn, pv);
				ret  = pv;
			}
		}
		else if(pn .equals("DialogTimeout")) {
			 try {
			    // Only parsing is checked: "30" and "-5" pass, while "30s" throws and sets
			    // lastError. The stored value stays the original string.
			    Integer.valueOf(pv).intValue();
			    editor.putString(pn, pv);
				ret  = pv;
			  } catch (NumberFormatException nfe) {
				  BugReportMgrCSPCharacteristic.lastError = "DialogTimeout: Invalid entry";
				  Log.d(TAG, "Invalid dialog timeout");
			  }
		}
		
		else if(pn .equals("BugReportFilePath")) {
			try {
				if(pv != null) {
					// The check may create the directory as a side effect.
					if(isValidPath(new File(pv))) {
					
						editor.putString(pn, pv);
						ret  = pv;
					}
					else {
						BugReportMgrCSPCharacteristic.lastError = "BugReportFilePath: Invalid path";
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Invalid file path");
				BugReportMgrCSPCharacteristic.lastError = "BugReportFilePath: Invalid path";
			}
		}
		else if(pn .equals("EmailSendTo") || pn .equals("EmailSendersID") || pn .equals("EmailSendersPassword") || pn .equals("EmailSMTPHost") || pn .equals("EmailSMTPPort") ) {
			if(pv != null) {
			editor.putString(pn, pv);
			ret  = pv;
			}
		}
		else {
			// Case is ignored when checking, but the value is stored as given, e.g. "TRUE".
			if (pv.equalsIgnoreCase("true") || (pv.equalsIgnoreCase("false"))) {
				editor.putString(pn, pv);
				ret  = pv;
			}
		}
		return ret;
	}
	
	/**
	 * Checks that a directory exists, creating it if missing
	 *
	 * @param file
	 *            the directory to check
	 */
	public static boolean isValidPath(File file) throws IOException {
		
		// The result of mkdirs is not used; the directory is checked again instead, so a path that
		// names an existing regular file returns false.
		if(!file.isDirectory()) {
    		file.mkdirs();
    		if(!file.isDirectory()) {
    			Log.e(TAG, "Invalid directory: " + file.toString()) ;
    			return false;
    		}
		}
		
		return true;
	}
	
	/**
	 * Null input gives null. Decodes with NO_WRAP, unmarshalls the bytes into a pooled Parcel and
	 * rewinds to position 0 so that readBundle starts at the first byte.
	 */
	public static Bundle convertToBundle(String input) {
		 Parcel parcel = null;
		 Bundle b = null;
		 
		 if(input == null)
			 return null;
		 
		    try {
		      // The input must hold a marshalled Parcel, and decoding
		      // throws on malformed Base64.
		      byte[] bytes = Base64.decode(input, Base64.NO_WRAP);

		      parcel = Parcel.obtain();
		      parcel.unmarshall(bytes, 0, bytes.length);
		      parcel.setDataPosition(0);
		      b = parcel.readBundle();
		    } 
		    finally {
		      // The parcel goes back to the pool even when decoding or reading throws; the
		      // exception still propagates to the caller.
		      if(parcel != null) {
		        parcel.recycle();
		      }
		    }
		    
		    return b;
	}
}
