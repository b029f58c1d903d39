/*
 * Builds a bug-report dialog whose rows come from a list of DialogField entries, read on a
 * background task from dialogLayout.ser in the app's files directory or else taken from a built-in
 * two-box layout. Slot 0 of each entry picks the row type: label, error-name box, text box or
 * voice-record button driving a MediaRecorder. Submit, or an inactivity timeout kept on a handler
 * and reset by each user interaction, writes the text boxes to a .txt file named after the
 * sanitized error name. finishWithResult then stops the timer and any recording, starts a result
 * service, hides or removes the task and finishes.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ErrorDescription extends Activity {
	public static Context gContext = null;
	public static final String RESULT_KEY = "org.programus.android.floatings.ErrorDescription.Result";

	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_OK = 1;
	/**
	 * Inactivity timeout in milliseconds; onCreate replaces it with the parsed characteristic
	 * value, and it drives both the terminate timer and the seconds shown in the opening toast.
	 */
	public int 							DialogTimeout = DIALOG_TIMEOUT;
	public static final int  			DIALOG_TIMEOUT  = 60000;
	public static final String 			CLASS_KEY  = "com.symbol.mxmf.csp.bugreportmgr.SourceClass";
	public static final String 			CLASS_KEY2  = "com.symbol.mxmf.csp.bugreportmgr.DailogClass";
	/**
	 * Error title typed by the user; onPause and onSaveInstanceState capture it, and
	 * saveDialogData overwrites it with the sanitized base name of the text file.
	 */
	public String						errFile = null;
	public boolean						voiceRecd = false;
    public boolean						editText1Flag = false;
	/**
	 * When true, showCustomDialog adds a submit button below the scroll area.
	 */
	public boolean						submitBtnFlag = true;
    private static final String 		TAG = "ErrorDescription";
    private MediaRecorder 				recorder = null;
    private int 						output_format = MediaRecorder.OutputFormat.MPEG_4;
    private static final String 		AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private String 						file_ext = AUDIO_RECORDER_FILE_EXT_MP4;
    /**
     * True while the voice button is in stop mode; startRecording sets it, stopRecording clears
     * it, and the click listener branches on it.
     */
    public boolean						startRecord = false;
    static final String 				DEFAULT_DESCRIPTION = "no user entry";
    static final String 				DEFAULT_ERROR_NAME = "no user entry";
    static final String 				ERROR_DESCR= "Error description";
    static final String 				ERROR_TITLE = "Error title";
    public EditText 					editText1 = null;
    public Button						button;
    public ArrayList<EditText>       	editTexts;
    public Dialog 						dialog = null;
    LinearLayout 						finalLayout = null;
    RelativeLayout						mainLayout = null;
    LinearLayout						mainLayout2 = null;
    ScrollView							sView = null;
    /**
     * Rows of the dialog in display order; null after the background read means no usable layout
     * file, which onCreate replaces with the default layout.
     */
    private ArrayList<DialogField>		localDialogLayout = null;
    private DialogField					tempDialogField = null;
    private static final int 			TASK_LIST_SIZE = 100;

    /**
     * Method that activates the GetLayoutFromFileTask class and calls method
     * to set the default layout.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Log.d(TAG, "The onCreate() event");

    	try {
			// Blocks the UI thread for at most 2000 ms waiting for the file read; each failure,
			// including a timeout, is only logged and onCreate goes on with whatever
			// localDialogLayout holds.
			new GetLayoutFromFileTask().execute(null, null, null).get(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            Log.d(TAG, "Timeout reading layout file");
            e.printStackTrace();
        }
        
      // A missing, unreadable or late layout file leaves the list null, so the two default text
      // boxes are used instead.
      if ( localDialogLayout == null ) setDefaultLayout();
      
      try {  
    	  // A value that doesn't parse as an integer falls back to DIALOG_TIMEOUT, 60000 ms.
    	  DialogTimeout = Integer.valueOf(BugReportMgrCSPCharacteristic.DIALOG_TIMEOUT);
      }catch(NumberFormatException e) { DialogTimeout = DIALOG_TIMEOUT; }
      
      showCustomDialog();
	}
    
    /**Method that reads the layout file to show dialog.
     * It is invoked before measuring the dialog layout.
     *
     */
    
    private class GetLayoutFromFileTask extends AsyncTask<URL, Integer, Long> {
        protected Long doInBackground(URL... urls) {
        	long dialogLayoutFileSize = 0;
        	// Cleared first so that a missing file also ends with null, which onCreate reads as
        	// the signal to use the default layout.
        	localDialogLayout = null;

        	try{
        		//	Read layout file
        		File file = new File(ErrorDescription.this.getFilesDir() + "/dialogLayout.ser");
        		// Without the file nothing is read and the returned size stays 0.
        		if(file!=null && file.exists()){
        			FileInputStream fileIn = new FileInputStream(file);
        			ObjectInputStream in = new ObjectInputStream(fileIn);
        			// If readObject throws, the list stays null, and the catches below also reset it
        			// when closing fails, so that onCreate shows the default layout.
            		localDialogLayout = (ArrayList<DialogField>) in.readObject();
            		in.close();
            		fileIn.close();

            		// The size only feeds the log line below; onCreate ignores the task's result
            		// beyond waiting for it.
            		dialogLayoutFileSize = file.length();
        		}

        	} catch(IOException i) {
        		localDialogLayout = null;
        		System.out.println("IOException");
        		i.printStackTrace();
        		return dialogLayoutFileSize;
        	} catch(ClassNotFoundException c) {
        		localDialogLayout = null;
        		System.out.println("Class not found");
        		c.printStackTrace();
        		return dialogLayoutFileSize;
        	}catch(Exception e){
        		localDialogLayout = null;
        		System.out.println("Could not read layout file");
        	}
            Log.d(TAG, "dialogLayout file size = " + dialogLayoutFileSize );
            
            return dialogLayoutFileSize;
        }

    }
    
    /**
     *If an Activity is currently in the foreground of the screen  
     */

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the countdown each time the activity comes to the foreground, so the full
        // timeout applies again after a return.
        resetTerminateTimer();
    	Log.d(TAG, "The onResume() event");

    }
    
    @Override
    protected void onPause() {
        super.onPause();
    	Log.d(TAG, "The onPause() event");
        // Keeps the typed error name in errFile only when the name box exists and holds text, so
        // an empty box doesn't erase an earlier value.
        if (this.editText1Flag && !this.editText1.getText().toString().isEmpty()) {
        	this.errFile = editText1.getText().toString();      	
        }           
    }

    @Override
    public void onStop() {
      super.onStop();
    }
    
    
    @Override    
    public void onSaveInstanceState (Bundle savedInstanceState) {   
        /**
         * Store the error title in the Activity state 
         */
        if (this.editText1Flag && !this.editText1.getText().toString().isEmpty()) {
        	this.errFile = editText1.getText().toString();
        	
        }        
        
        // Saved under the ERROR_TITLE key, which onRestoreInstanceState reads back; errFile may be
        // null here if nothing was typed yet.
        savedInstanceState.putString(ERROR_TITLE, this.errFile);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    
    @Override    
    public void onRestoreInstanceState (Bundle savedInstanceState) {   
    	super.onRestoreInstanceState(savedInstanceState);
    	this.errFile = savedInstanceState.getString(ERROR_TITLE);  
    	
        
    }


    @Override
    public void onUserInteraction() {
        // User interaction occurred!
    	resetTerminateTimer();
    }

    public void resetTerminateTimer() {
    	// Removing before posting keeps at most one pending terminateDialog; for example, with
    	// 60000 ms, an interaction at second 50 moves the deadline to second 110.
    	terminateHandler.removeCallbacks(terminateDialog);
    	terminateHandler.postDelayed(terminateDialog, DialogTimeout);
    }

    public void stopTerminateTimer() {
    	terminateHandler.removeCallbacks(terminateDialog);
    }

    /**
     * Created while the activity is constructed on the main thread, so the posted runnable runs on
     * the UI thread; handleMessage is empty because only runnables are posted.
     */
    private Handler terminateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {}
    };

    private Runnable terminateDialog = new Runnable() {
        @Override
        public void run() {
        	// On timeout the entries typed so far are still saved, and the service receives
        	// RESULT_CANCEL rather than RESULT_OK.
        	saveDialogData();
            finishWithResult(false);
        }
    };


    /**Method that sets the default layout
     *
     */

    private void setDefaultLayout(){

    	// Each entry uses slot 0 for the DialogAction that showCustomDialog matches and slot 1 for
    	// the text it shows as hint; the default is an error-name box followed by one description
    	// box.
    	int index = 0;
    	localDialogLayout = new ArrayList<DialogField>();
    	tempDialogField = new DialogField();

    	tempDialogField.keyValuePairArray[index].name = "DialogAction";
    	tempDialogField.keyValuePairArray[index].value = "AddErrorNameTextBox";
    	
    	++index;
    	tempDialogField.keyValuePairArray[index].name = "TextBox";
    	tempDialogField.keyValuePairArray[index].value = "write error name";

    	localDialogLayout.add(tempDialogField);

    	tempDialogField = new DialogField();
    	index = 0;
    	
    	tempDialogField.keyValuePairArray[index].name = "DialogAction";
    	tempDialogField.keyValuePairArray[index].value = "AddTextBox";
    	
    	++index;
    	tempDialogField.keyValuePairArray[index].name = "TextBox";
    	tempDialogField.keyValuePairArray[index].value = "write error description";

    	localDialogLayout.add(tempDialogField);
    }


    /**Method that parses the layout file stored in array list localDialogLayout
     * and shows the dialog box with the given information.
     * If localDialogLayout size is zero, finishWithResult is called
     * 
     */

    protected void showCustomDialog(){
    	Log.d(TAG, "showCustomDialog() ");

    	// With no list the method returns before building any view.
    	if (localDialogLayout == null){
    		Log.d(TAG, "No layout present" + " - exiting....");
    		return;
    	}
    	if (localDialogLayout.size() == 0) {
    		Log.d(TAG, "DialogLayout size = 0");
    		// An empty layout has nothing to ask, so the activity ends at once with an OK result.
    		finishWithResult(true);
    		return;
    	}
    	DialogCharacteristic.printDialogLayout(localDialogLayout);

    	// The name box is always created, but it is added to the dialog and flagged by
    	// editText1Flag only when an AddErrorNameTextBox entry appears.
    	editText1 = new EditText(this);
    	button = new Button(this);
    	editTexts = new ArrayList<EditText>();
    	finalLayout = new LinearLayout(this);
    	finalLayout.setBackgroundColor(Color.parseColor("#bbbbbb"));
		finalLayout.setOrientation(LinearLayout.VERTICAL);

    	mainLayout2 = new LinearLayout(this);
    	mainLayout2.setOrientation(LinearLayout.VERTICAL);
    	mainLayout2.setBackgroundColor(Color.parseColor("#ffffff"));
    	Display screen = getWindowManager().getDefaultDisplay();
    	@SuppressWarnings("deprecation")
		int width = screen.getWidth();
    	@SuppressWarnings("deprecation")
		int height = screen.getHeight();
    	// Dialog width is 90% of the screen width, e.g. 648 px on a 720 px wide display; the
    	// scroll view below uses the same width.
    	LinearLayout.LayoutParams parms1 = new LinearLayout.LayoutParams(width*90/100,
                LinearLayout.LayoutParams.WRAP_CONTENT);

    	LinearLayout.LayoutParams parms2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT ,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout2.setLayoutParams(parms2);

		// add title at top of dialog box
		TextView titleView = new TextView(this);
		titleView.setText(" Bug report - add error details");
		titleView.setTextColor(Color.parseColor("#000000"));
		int size = 22;
		if(size < 19) size = 19;
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		titleView.setBackgroundColor(Color.parseColor("#bbbbbb"));
        LinearLayout.LayoutParams parms3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		finalLayout.addView(titleView,parms3);

		// create line under title at top of dialog box
		View v = new View(this);
		v.setBackgroundColor(Color.parseColor("#bbbbbb"));
		
		LinearLayout.LayoutParams parms31 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                4); // line thickness
		parms31.setMargins(0,4,0,7); // Change the line bottum margin
		finalLayout.addView(v,parms31);

		
		
		// add labels and fields to main section of dialog box
		if(StartBugReportMgrCSPService.DEBUG) Log.v("bugreport", "before For loop " +(localDialogLayout.size()));
		// Counts entries with an unknown action so the scroll height is chosen from the rows
		// actually shown.
		int wrongEntries =0;
		for(int i=0; i<localDialogLayout.size(); i++){
			if(StartBugReportMgrCSPService.DEBUG) Log.d(TAG, "The DialogCharacteristic.layoutView.size" );
			DialogField tempDialog = localDialogLayout.get(i);
			if(StartBugReportMgrCSPService.DEBUG) Log.d(TAG, "DialogCharacteristic.layoutView.feildInfo " + tempDialog.keyValuePairArray[0].value  );

			// The action in slot 0 is matched case-insensitively, and slot 1 supplies the label
			// text or the hint; an unmatched action adds nothing.
			if(tempDialog.keyValuePairArray[0].value.equalsIgnoreCase("AddLabel")){
				if(StartBugReportMgrCSPService.DEBUG) Log.d(TAG, "Need to add label" );
				// first, add label
				TextView textView1 = new TextView(this);
				textView1.setBackgroundColor(Color.parseColor("#ffffff"));
				textView1.setText(" "+tempDialog.keyValuePairArray[1].value);
				textView1.setTextColor(Color.parseColor("#333333"));
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView1.setGravity(Gravity.CENTER);
				textView1.setTypeface(null, Typeface.BOLD);
				LinearLayout.LayoutParams parms32 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT ,
		                LinearLayout.LayoutParams.WRAP_CONTENT);

				 mainLayout2.addView(textView1,parms32);

				// next add another line under label
				final View ver_1 = new View(this);
				ver_1.setBackgroundColor(Color.parseColor("#00BFFF"));
		    	LinearLayout.LayoutParams parms33 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                1); // line thickness
		    	parms33.setMargins(0,10,0,5); // Change the line bottum margin
				mainLayout2.addView(ver_1,parms33);
			}

			else if(tempDialog.keyValuePairArray[0].value.equalsIgnoreCase("AddErrorNameTextBox")){
				// Marks that the name box is on screen, which onPause, onSaveInstanceState and
				// saveDialogData check before reading it.
				this.editText1Flag = true;
				editText1.setHint(tempDialog.keyValuePairArray[1].value);
				LinearLayout.LayoutParams parms32 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT ,
		                LinearLayout.LayoutParams.WRAP_CONTENT);
				mainLayout2.addView(editText1, parms32);
			}

			else if(tempDialog.keyValuePairArray[0].value.equalsIgnoreCase("AddTextBox")){
				EditText temp = new EditText(this);
				temp.setHint(tempDialog.keyValuePairArray[1].value);
                // Text boxes are kept in display order; saveDialogData writes them in this order
                // and uses each hint as the tag around its text.
                editTexts.add(temp);
				LinearLayout.LayoutParams parms32 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT ,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mainLayout2.addView(temp, parms32);
			}

            else if(tempDialog.keyValuePairArray[0].value.equalsIgnoreCase("AddVoiceRecordButton")){
				final Button buton = new Button(this);
				ActionBar.LayoutParams parms32 = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
						ActionBar.LayoutParams.WRAP_CONTENT);
				// addView below replaces these params with parms33, so the button ends up full
				// width and 75 px high.
				buton.setLayoutParams(parms32);
                buton.setText("VOICE RECORD");
                buton.setBackgroundColor(Color.parseColor("#ffffff"));
				buton.setTextColor(Color.parseColor("#000000"));
				buton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				buton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_av_mnone,0,0,0);

                LinearLayout.LayoutParams parms33 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT ,
						75);
				mainLayout2.addView(buton, parms33);
                final View ver = new View(this);
				ver.setBackgroundColor(Color.parseColor("#00BFFF"));
				LinearLayout.LayoutParams parms35 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						1); // line thickness
				parms35.setMargins(0, 5, 0, 5); // Change the line bottum margin
				mainLayout2.addView(ver, parms35);

                buton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
						// The first click starts recording and shows the off icon; the next stops
						// it and restores the idle icon.
						if (!startRecord) {
							Toast.makeText(ErrorDescription.this, "Started Recording", Toast.LENGTH_SHORT).show();
							buton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_av_moff, 0, 0, 0);
							startRecording();
						} else {
							Toast.makeText(ErrorDescription.this, "Stopped Recording", Toast.LENGTH_SHORT).show();
							stopRecording();
							buton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_av_mnone, 0, 0, 0);
						}
					}
				});
            }

			else {
				Log.d(TAG, "WRONG DIALOG ACTION");
				wrongEntries++;
				continue;
			}
		} //End for loop

		if (submitBtnFlag) {
			// add 'submit' button at bottom of dialog box
			button.setText("SUBMIT");
			button.setBackgroundColor(Color.parseColor("#bbbbbb"));
			button.setTextColor(Color.parseColor("#000000"));
			size = 19;
			if(size < 16) size =16;
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            LinearLayout.LayoutParams lpView1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
			button.setLayoutParams(lpView1);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Submit saves the entries first, then finishes with RESULT_OK.
					saveDialogData();
					finishWithResult(true);
				}
			});
		}
		Log.d(TAG,"after For loop ");
		sView = new ScrollView(this);
		sView.setScrollbarFadingEnabled(false);
		// Scroll height shrinks for short layouts: on a 1280 px tall screen, one row gives 1280/7
		// = 182 px, three rows give 1280/5+30 = 286 px, and seven or more give 640 px.
		if( localDialogLayout.size()-wrongEntries == 1 ) {
			height = height/7;
		} else if( localDialogLayout.size()-wrongEntries <= 2) {
			height = height/6;
		} else if( localDialogLayout.size()-wrongEntries <= 3 ) {
			height = height/5+30;
		} else if( localDialogLayout.size()-wrongEntries <= 4) {
			height = height/4+30;
		} else if( localDialogLayout.size()-wrongEntries <=5 ) {
			height = height/3;
		} else if( localDialogLayout.size()-wrongEntries<=6) {
			height = (height/2) -80;
		} else {
			height = height/2;
		}
		sView.setLayoutParams(new ViewGroup.LayoutParams(width*90/100,height));
		sView.addView(mainLayout2);
		finalLayout.addView(sView);

		if (submitBtnFlag) {
			finalLayout.addView(button);
		}
		// The whole dialog becomes the content view, limited to 90% of the screen width.
		this.setContentView(finalLayout, parms1);
    	// Shows the timeout in whole seconds, e.g. 60000 ms prints 60.
    	Toast.makeText(this, "User entry timeout: " + (DialogTimeout/1000) + " seconds", Toast.LENGTH_SHORT).show();
    	// Starts the inactivity countdown; onResume, which follows onCreate, restarts it again.
    	resetTerminateTimer();

    }//End showCustomDialog()

    /**Method that starts the Error Description activity in a new task
     *
     */
    
    public static void exitApplication(Context context) {
        Intent intent = new Intent(context, ErrorDescription.class);
        // NEW_TASK lets a non-activity context start it, and with CLEAR_TASK any existing task of
        // this activity is cleared first; the new task stays out of recents and opens without
        // animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                 | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                 | Intent.FLAG_ACTIVITY_NO_ANIMATION
                 | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**Method that saves user entries on dialog
     *
     */

    private void saveDialogData(){
    	
        // Fallback title when the name box is absent or empty; after the replacement below it
        // gives no_user_entry.txt.
        this.errFile = "no user entry";
        if (this.editText1Flag && this.editText1!=null && !this.editText1.getText().toString().isEmpty()) {
        	this.errFile = editText1.getText().toString();
        }
               
        // replace non alpha numeric characters
        this.errFile = this.errFile.replaceAll("[^a-zA-Z0-9.-]", "_");  
        if(StartBugReportMgrCSPService.DEBUG) Log.v("bugreport", " errFile name : "+this.errFile);
        
		File userFile;
		// Writes into MailService.folder_name when it is set and non-empty, otherwise into the
		// app's private files directory.
		if (MailService.folder_name != null && !MailService.folder_name.isEmpty() && MailService.folder_name.length() != 0)
			userFile = new File (MailService.folder_name + File.separator + errFile + ".txt");
		else
			userFile = new File(this.getFilesDir(),  errFile + ".txt");

		// Publishes only the base name, such as no_user_entry.txt, through the shared
		// MailService.filename field.
		MailService.filename = userFile.getName();

		String start="<";
		String stop=">";
		String endStart="</";
		int index=0;
		try
		{			
			String newLine="\r\n";				
			FileOutputStream fstream = new FileOutputStream(userFile);
			try{				
		        // Each text box becomes a line with its hint in angle brackets, its text on the
		        // next line if any, then the closing tag and a blank line, all with CRLF endings;
		        // e.g. hint "write error description" with text "crash" gives three lines plus a
		        // blank one. The error name itself appears only in the file name.
		        while(index < this.editTexts.size()){
		        	EditText temp = this.editTexts.get(index);
		        	
		        	String startTag = start+temp.getHint().toString()+stop+newLine;	
		        	fstream.write(startTag.getBytes());
		        	
		        	if(!temp.getText().toString().isEmpty()){
			        	fstream.write(temp.getText().toString().getBytes());	
			        	fstream.write(newLine.getBytes());			        	
		        	}
		        	
		        	String endTag = endStart+temp.getHint().toString()+stop+newLine+newLine;
		        	fstream.write(endTag.getBytes());
		        	++index;
		        } //end while

			}// try block end
			finally{			
			// The stream is closed even when a write fails; the outer catch logs any failure,
			// including one opening the file.
			fstream.close();
			}
	    }
		catch (Exception e)
		{
	        Log.v("bugreport",">>Could not write into file");
		}	
    }

    /**Method that finishes the ErrorDescription activity and sends
     * the result to the service named in the source intent.
     *
     * @param ok
     */
    
    @SuppressLint("NewApi")
	private void finishWithResult(boolean ok) {
    	// Stops the pending timeout so terminateDialog cannot run a second time after the dialog
    	// ends.
    	stopTerminateTimer();
    	// A running voice recording ends with the dialog, which frees the microphone.
    	stopRecording();
        Intent srcIntent = getIntent(); 
        Intent tgtIntent = new Intent();
        // MailService, which shows this dialog, unless the intent names another service.
        String className = MailService.class.getName();
        
        if (srcIntent != null) {
        	Bundle myBundle = srcIntent.getExtras();
        	if (myBundle != null) {
        		// Without the key className stays MailService.
        		className = myBundle.getString(CLASS_KEY, className);
        	}
        }
        
		if(StartBugReportMgrCSPService.DEBUG) Log.d(TAG, "Service Class Name: " + className);   
		// The component is resolved in this application's package, so the named class has to be a
		// service of this app.
		ComponentName cn = new ComponentName(getApplicationContext(), className); 
		
		tgtIntent.setComponent(cn);
        
        
        tgtIntent.putExtra("source", "ErrorDescription");
        // The receiving service gets RESULT_OK (1) for submit or an empty layout and RESULT_CANCEL
        // (0) for a timeout, with "source" naming this activity.
        tgtIntent.putExtra(RESULT_KEY, ok ? RESULT_OK : RESULT_CANCEL);
        startService(tgtIntent);

        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
    	if(am != null) {
	        // Above KitKat the app's first task is marked excluded from recents; on KitKat and
	        // earlier the task is removed through ActivityManager.removeTask(int, int), looked up
	        // by reflection.
	        if (currentapiVersion > Build.VERSION_CODES.KITKAT) {
	        	List<ActivityManager.AppTask> myTasks = am.getAppTasks();
	        	if (myTasks != null) {        	 	            
		            myTasks.get(0).setExcludeFromRecents(true);
	            } else {
	        		Log.e(TAG, "myTasks = null");
	            }  	        	
	        } else {
	        	// Up to TASK_LIST_SIZE (100) recent tasks, including ones already excluded from
	        	// recents, are fetched to find this activity's task.
	        	List<ActivityManager.RecentTaskInfo> tasks = 
			 	            am.getRecentTasks(TASK_LIST_SIZE, 
			 	            		ActivityManager.RECENT_WITH_EXCLUDED);
	            int myTaskID = this.getTaskId();
	            Log.d(TAG, "myTaskID: " + myTaskID);
	            if (tasks != null) {
		            Class<?> activityManagerClass = null;
		            try {
		            	activityManagerClass = Class.forName("android.app.ActivityManager");        		 		              		 		               		 		
		        	} catch (ClassNotFoundException e1) {
		        		e1.printStackTrace();
		        	}
		            Method mRemoveTask = null;
		            if (activityManagerClass != null) {
		            	try {
		            		mRemoveTask = activityManagerClass.getMethod("removeTask",
		        		 			new Class[] {int.class, int.class});
		        		} catch (NoSuchMethodException e1) {
		        			e1.printStackTrace();
		        		}
		            }
		        		       	
		            if (mRemoveTask != null) {
		            	mRemoveTask.setAccessible(true);
		            	int max;
		        		// max is the smaller of the list size and 100, e.g. 37 tasks give 37.
		        		if (tasks.size() < TASK_LIST_SIZE) {
		        			max = tasks.size(); 
		        		} else {
		        		 	max = TASK_LIST_SIZE;
		        		}
		        		// Each outer pass scans the list and invokes removeTask with flags 0 on
		        		// the first entry whose persistentId equals this task's id, then breaks
		        		// the inner loop.
		        		for (int k = 0; k < max; k++) {
		        			for (int i = 0; i < max; i++) {
		        				if (myTaskID != tasks.get(i).persistentId) {
		        					continue;
		        				}
		        				try {
		        					mRemoveTask.invoke(am, (tasks.get(i).persistentId), 0);
		        				} catch (IllegalAccessException e) {
		        					e.printStackTrace();
		        				} catch (IllegalArgumentException e) {
		        					e.printStackTrace();
		        				} catch (InvocationTargetException e) {
		        					e.printStackTrace();
		        				}
		        				break;
		        		    }
		        		 }
		        	 } else {
		        		Log.e(TAG, "mRemoveTask = null");
		        	 }		
	            }	 	  
	        }
    	}
        // finish runs after the service is started, so the result is sent whether or not the task
        // cleanup succeeded.
        finish();      
    }
    
    /**
     * Recorder errors and info events only surface as toasts with their raw codes; recording state
     * is not changed.
     */
    private MediaRecorder.OnErrorListener errorListener=new MediaRecorder.OnErrorListener()
    {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
        	Toast.makeText(ErrorDescription.this, "Error: " + what + ", " + extra,
						   Toast.LENGTH_SHORT).show();
        }
    };

    private MediaRecorder.OnInfoListener infoListener= new MediaRecorder.OnInfoListener()
    {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
        	Toast.makeText(ErrorDescription.this, "Warning: " + what + ", " + extra,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Method that initializes the saved voice record filename
     * @return absolute path of the voice record file
     */
    private String getFilename() {
		File userFile;
		// With a folder the recording always gets the fixed name AudioRecording plus extension, so
		// a later recording replaces it; otherwise the name is the current time in milliseconds.
		if (MailService.folder_name != null && !MailService.folder_name.isEmpty() && !MailService.folder_name.equals(""))
			userFile = new File (MailService.folder_name + File.separator + "AudioRecording" + file_ext);
		else
			userFile = new File(this.getFilesDir(),  System.currentTimeMillis() + file_ext);

		// The base name is shared through MailService.filenameVR, set each time a recording
		// starts.
		MailService.filenameVR = userFile.getName ();

		return userFile.getAbsolutePath();
	}

    /**Method that starts voice recording
     *
     */

    
    private void startRecording() {

		recorder = new MediaRecorder();
		// MediaRecorder needs this order: audio source, then output format, then encoder and
		// output file, before prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(output_format);
		// AMR narrowband audio stored in an MPEG-4 container with the .mp4 extension.
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(getFilename());
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        // Set before prepare, so even a failed prepare or start leaves the button in stop mode,
        // and the next click calls stopRecording to release the recorder.
        startRecord = true;
		try
	    {
            recorder.prepare();
    		    recorder.start();

			}catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**Method that stops recording and releases the recorder
     *
     */
    
	private void stopRecording() {
		// Does nothing without a recorder, which lets finishWithResult call it whether or not a
		// recording ran.
		if(null!=recorder){
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Not started (prepare or start failed) or nothing recorded yet
				e.printStackTrace();
			}
            // reset and release free the native recorder and the microphone; clearing the field
            // and flag returns the button to start mode.
            recorder.reset();
            recorder.release();
			recorder = null;
            startRecord = false;
		}
	}

}
