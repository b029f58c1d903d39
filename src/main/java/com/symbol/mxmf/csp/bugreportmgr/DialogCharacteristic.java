/*
 * Validates dialog-layout parameters that arrive one at a time and builds them into a static list
 * of DialogField records. Each DialogAction parameter closes the field being built and starts a
 * new one in slot zero. The Label, TextBox and FileNameTextBox parameters that follow fill later
 * slots of that same field, so they must arrive after their DialogAction. A ClearDialog action
 * empties the list, while LayoutEnd adds the open field, serializes the list to a file on a
 * background task and logs its contents. All layout state is static, so it is shared across
 * instances and calls.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;

public class DialogCharacteristic extends Characteristic {

    private static final String DIALOG_DETAILS_TLC = "DialogDetails";
    private static String TAG = "DialogCharacteristic";
    /**
     * Static so the static handlers and the background save task can reach it; each constructor
     * call overwrites it.
     */
    private static Context appContext = null;
    public static String DIALOG_DETAILS = "DialogDetails";

    public enum Actions {
        ClearDialog,
        LayoutEnd
    }

    /**
     * Order matters: handle_DialogAction treats index 0 as the start of a new field and any higher
     * index as a property slot of the open field.
     */
    private static String[] validParmNames = {
            "DialogAction",
            "Label",
            "TextBox",
            "FileNameTextBox"
    };

    /**
     * Filled from validParmNames by InitParamArray and used both to validate names and to look up
     * their indexes.
     */
    private static ArrayList<String> validParmNamesListLocal = new ArrayList<>();
    public static ArrayList<DialogField> dialogLayout = null;
    /**
     * The field being assembled; it is null before the first DialogAction and right after
     * LayoutEnd.
     */
    public static DialogField tempDialogField = null;
    /**
     * The slot of the open field written last; DialogAction resets it to 0 and each other valid
     * parameter increments it, even when no field is open.
     */
    public static int keyValuePairArrayIndex = 0;

    String result = "";
    public int paramLenght = 0;
    public int paramInit = 0;
    public int paramCount = 0;
    private int returnVal = SUCCESS;
    /**
     * Matches the five slots that printDialogLayout walks for each field.
     */
    public final int maxFieldProperties = 5;

    public DialogCharacteristic(Context context) {
        appContext = context;
        initializeParameterNames(validParmNames);
        InitParamArray();
    }

    public static void InitParamArray(){
        // The emptiness check keeps repeated construction from appending the names a second time.
        if(validParmNamesListLocal.isEmpty()) {
            for (int i = 0; i < validParmNames.length; i++) {
                validParmNamesListLocal.add(validParmNames[i]);
            }
        }
    }

    @Override
    public int handleParameter(String pn, String pv, XmlDoc doc) throws Exception {
        returnVal = SUCCESS;
        lastError = "ERR_SUCCESS";

        // Param 1st check that it's a valid type
        if (!validParmNamesListLocal.contains(pn)) {
            lastError = XmlHelper.createParmErrorString(
                    XmlHelper.createCharErrorDoc(
                            doc,
                            DIALOG_DETAILS_TLC,
                            XmlDoc.ERR_UNSUPPORTED),
                            DIALOG_DETAILS_TLC,
                    pn,
                    pv,
                    "Param type is not supported");

            returnVal = ERROR;

        } else if (pv == null || pv.isEmpty()) {
            // Param has to have a value
            lastError = XmlHelper.createParmErrorString(
                    XmlHelper.createCharErrorDoc(
                            doc,
                            DIALOG_DETAILS_TLC,
                            XmlDoc.ERR_INVALID),
                    DIALOG_DETAILS_TLC,
                    pn,
                    pv,
                    "Param value is null");

            returnVal = ERROR;

        } else {

            handle_DialogAction(pn, pv, appContext);

            // If we've made it this far, all is good.
            returnVal = SUCCESS;
        }

        return returnVal;
    }

    public static void handle_DialogAction(String pn, String pv, Context context) {

        Log.d(TAG, "handle_DialogAction. pn=" + pn + " pv=" + pv);
        Log.d(TAG, "validParmNamesListLocal.indexOf(pn)=" + validParmNamesListLocal.indexOf(pn));

        if(appContext == null) {
            appContext = context;
        }

        // A DialogAction adds the open field to the list; if no field is open, a new list replaces
        // dialogLayout instead, which is how the first action after LayoutEnd begins a fresh
        // layout.
        if(validParmNamesListLocal.indexOf(pn) == 0) {
            keyValuePairArrayIndex = 0;
            if (tempDialogField != null) {
                dialogLayout.add(tempDialogField);
                tempDialogField = null;
            } else {
                dialogLayout = new ArrayList<>();
            }
            tempDialogField = new DialogField();
            tempDialogField.keyValuePairArray[keyValuePairArrayIndex].name = pn;
            tempDialogField.keyValuePairArray[keyValuePairArrayIndex].value = pv;
            // The action field is created before this check, so a ClearDialog or LayoutEnd entry
            // is itself the open field: LayoutEnd adds it to the list, and after ClearDialog it
            // stays open until the next DialogAction adds it.
            if(pv.equals("ClearDialog") || pv.equals("LayoutEnd")) {
                handleSpecialRequest(pv);
            }
        } else if (validParmNamesListLocal.indexOf(pn) < validParmNamesListLocal.size() &&
                    validParmNamesListLocal.indexOf(pn) > 0) {
            // Example: DialogAction, Label, TextBox fill slots 0, 1 and 2 of one field.
            keyValuePairArrayIndex++;
            if (tempDialogField != null) {
                tempDialogField.keyValuePairArray[keyValuePairArrayIndex].name = pn;
                tempDialogField.keyValuePairArray[keyValuePairArrayIndex].value = pv;
            }
        }
    }

    private static void handleSpecialRequest(String pv) {
        // valueOf cannot throw here because the only caller passes one of the two constant names.
        Actions currentAction = Actions.valueOf(pv);
        switch (currentAction){
            case ClearDialog:
                Log.d(TAG, "ClearDialog request");
                dialogLayout.clear();
                break;

            case LayoutEnd:
                Log.d(TAG, "LayoutEnd request");
                if (tempDialogField != null) {
                    dialogLayout.add(tempDialogField);
                    tempDialogField = null;
                }
                // It is time to write the layout out to a file using async task
                new SaveDialogLayoutTask().execute(null, null, null);
                // This runs while the background save may still be reading the same list object.
                printDialogLayout(dialogLayout);
                break;

            default:
                Log.d(TAG, "Unrecognized request: " + pv);
                break;
        }
    }

    private static class SaveDialogLayoutTask extends AsyncTask<URL, Integer, Long> {

        // The layout as LayoutEnd left it; the next DialogAction starts a new list.
        private final ArrayList<DialogField> layout = dialogLayout;

        @Override
        protected Long doInBackground(URL... urls) {
            long fileSize = 0;

            // An IOException, which includes a serialization failure from ObjectOutputStream, is
            // only printed, so the returned size stays 0.
            try {
                // Each save overwrites the same file in the app's files directory.
                File layoutFile = new File(appContext.getFilesDir() + "/dialogLayout.ser");
                FileOutputStream fileOut = new FileOutputStream(layoutFile);
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                out.writeObject(layout);
                out.close();
                fileOut.close();

                // Check size of the saved file
                if (layoutFile.exists()) {
                    fileSize = layoutFile.length();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
            return fileSize;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // no implementation
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread with the size from doInBackground; a value of 0 means the
            // write failed or the file is missing.
            Log.d(TAG, "Layout file size: " + result);
        }
    }

    public static void printDialogLayout(ArrayList<DialogField> dialogLayout) {
        Log.d(TAG, "dialogLayout has " + dialogLayout.size() + " fields");
        for(int j = 0; j < dialogLayout.size(); j++) {
            Log.d(TAG, "***** index " + j + ": ********");
            // Every slot's name and value must be non-null, because isEmpty is called on each one.
            for(int k = 0; k < 5; k++) {
                if(!dialogLayout.get(j).keyValuePairArray[k].name.isEmpty()) {
                    Log.d(TAG, "key: " + dialogLayout.get(j).keyValuePairArray[k].name);
                }
                if(!dialogLayout.get(j).keyValuePairArray[k].value.isEmpty()) {
                    Log.d(TAG, "value: " + dialogLayout.get(j).keyValuePairArray[k].value);
                }
            }
        }
    }
}
