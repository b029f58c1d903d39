package com.symbol.mxmf.csp.bugreportmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.util.ArrayList;

/**
 * The base class for a characteristic
 */
public class Characteristic {
    
	private static String TAG = Characteristic.class.getSimpleName();
	   
    /** The version of DSD that is supported */
    public static final String DSD_VERSION = "7.2";

    /** The name of the Shared Preference file */
    public static final String PREFS_NAME = "BugReportMgrPrefsFile";

    /** 
     * The valid parameter name list for the Characteristic
     * This list is usually the same for all Characteristics
     */
    public static ArrayList<String> validParmNamesList = new ArrayList<String>();
    
    /**
     * Subclass handleParameter results are compared against these three codes in
     * handleAllParameters.
     */
    public static int SUCCESS = 0;
    public static int ERROR = -1;
    public static int EXCEPTION = 1;
    /**
     * Static, so one value is shared by all characteristics and instances.
     */
    public static String lastError = "ERR_SUCCESS";
    
    /** The list of queryType supported */
    private static String VERSION = "version";
    
    /** 
     * The valid query parameter name list for the Characteristic
     * This list is usually the same for all Characteristics
     */
    public ArrayList<String> validQueryNamesList = new ArrayList<String>();
    
    /**
     * Initialize characteristic parameter names
     * An array of parameter names to validate against within the characteristic
     * 
     * @param String[] - list - the list of valid parameter names
     */
    public void initializeParameterNames(String[] list){
        // Appends to the shared static list, keeping any earlier entries.
        for(int i=0;i<list.length;i++)
        {
                validParmNamesList.add(list[i]);
        }    
    }
    
    /**
     * Initialize characteristic query names
     * An array of query names to validate against within the characteristic
     * 
     * @param String[] - list - the list of valid query names
     */
    public void initializeQueryNames(String[] list){
        for(int i=0;i<list.length;i++)
        {
                validQueryNamesList.add(list[i]);
        }
    }
    
    /**
     * Get the last characteristic error
     * 
     * @return  String  lastError
     */
    public String getLastError(){
        return lastError;
    }
    
    /**
     * Handle a single characteristic parameter; subclasses override this.
     * 
     * @param    parmName    the parameter name to handle
     * @param    parmValue   the parameter value corresponding to the parameter name
     * 
     * @return   status
     */
    public int handleParameter(String parmName, String parmValue, XmlDoc doc) throws Exception{
        // A subclass that does not override this has every value stored.
        return SUCCESS;
    }

    /**
     * Handle all the receiving parameters in the command characteristic.
     * 
     * @param doc           the original xml document
     * @param tag           sub-characteristic element name
     * @param inputXML      Original inputXML string
     * 
     * @return   status, either resultXML or errorXML
     */
    public String handleAllParameters(XmlDoc doc, String tag, String inputXML, Context context){
    	  // The result reflects only the last parameter handled, so a later success replaces an
    	  // earlier error string. It stays the input XML when there are no parameters and no queries.
    	  String sucResult = inputXML;
          String paramValue = "none";
          String[] parmNames = XmlHelper.getNormalParmNamesByCharacteristic(doc, tag);
          int result=SUCCESS;
          if (null != parmNames)
          {
              SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = settings.edit();
 
              for (int i = 0; i < parmNames.length; i++)    
              {
                  try{
                      //check paramValue if contains 'none', no need to call handleParameter
                      paramValue = XmlHelper.getParmValue(doc, tag, parmNames[i]);
           
                      // "none" is matched ignoring case and is neither handled nor written to
                      // prefs, so any stored value is kept.
                      if(paramValue.equalsIgnoreCase("none")) {
                          //no needs to handle 'none' param value, no reset to default value
                          sucResult = inputXML;
                          continue;
                      } 
                       
                      //Call the method to performance the configuration specific code
                      result = this.handleParameter(parmNames[i].trim(), paramValue.trim(), doc);
                                      
                      // Only values that succeed are persisted.
                      if(SUCCESS == result) {
                          sucResult = inputXML;
                          editor.putString(parmNames[i], paramValue);
                      } else if(EXCEPTION == result){
                          // With EXCEPTION, lastError is taken as a whole XML document, and later
                          // parameters and queries work on it.
                          sucResult = this.getLastError();
                          doc = new XmlDoc(sucResult);
                      } else if(ERROR == result){
                          //creates the error string from the appropriate data
                          doc = XmlHelper.createCharErrorDoc(doc, tag, XmlDoc.ERR_INVALID);
                          // doc is replaced by the marked document, so later parameters and the
                          // query step build on it.
                          sucResult = XmlHelper.createParmErrorString(doc, tag, parmNames[i], paramValue, this.getLastError() );
                      }
                  } catch(Exception e){
                      // Commits before handling the error so values accepted earlier are saved;
                      // the loop then continues with the next name.
                      editor.commit();
                      e.printStackTrace();
                      doc = XmlHelper.createCharErrorDoc(doc, tag, XmlDoc.ERR_UNKNOWN);
                      sucResult = XmlHelper.createParmErrorString(doc, tag, parmNames[i], paramValue, XmlDoc.ERR_UNKNOWN);
                  }
              }
              //Commit the changes
              editor.commit();
          }

          //Checks for any query to respond. 
          String[] queryTypes = XmlHelper.getParmQueryTypes(doc, tag);
          String[] queryResultString = null;
          // Only the "version" query is answered; other query types leave null entries. The query
          // response replaces any parameter result.
          if (queryTypes.length > 0){
              queryResultString = new String[queryTypes.length];

              if (null != queryTypes)
              {
            	  for (int i = 0; i < queryTypes.length; i++) 
                  {
                      if( queryTypes[i].equalsIgnoreCase(VERSION) )
                      {
                    	  try {
                    		  String packName = context.getPackageName();
                    		  // If the package is not found, the entry stays null.
                    		  queryResultString[i] = context.getPackageManager().getPackageInfo(packName, 0 ).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
                      }
                  }

                  //Return the xml string
                  sucResult = XmlHelper.convertParmQueriesString(doc, queryTypes, queryResultString);
              }
          }
          
          return sucResult;
    }
    
    
    
    /**
     * Handle a characteristic query by responding with the queried value for the specified query
     * 
     * @param paramName The query name
     */
    public int handleQuery(String paramName, XmlDoc doc) throws PackageManager.NameNotFoundException, Exception{
        return SUCCESS;
    }
    
    /**
     * This is a placeholder if a characteristic platform uses any sub characteristics
     * 
     * @param String - identifier - name identifying the sub characteristic
     * 
     * @return Characteristic - a characteristic object
     */
    public Characteristic createSubCharacteristic(String identifier){
        return null;
    }
    
    /**
     * This is a placeholder for a characteristic that closes stuff
     */
    public void closeCharacteristic(){  
    }
}
