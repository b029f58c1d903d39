/*
 * Packs a list of file paths into one zip archive. Each existing path becomes an entry named after
 * the text following its last slash, and its bytes are copied in 2048-byte chunks. Null entries
 * produce nothing, and paths that don't exist are logged and skipped. Exceptions are printed
 * rather than thrown, so the caller gets no sign of failure.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	 private static final int BUFFER = 2048;
	 private String[] _files;
	 private String _zipFile;
	 
	 public Compress(String[] files, String zipFile) {
		  _files = files;
		  _zipFile = zipFile;
	 }

	 public void zip() {
		  try  {
		   BufferedInputStream origin = null;
		   FileOutputStream dest = null;
		   FileInputStream fi = null;
		   
		   try {
			   dest = new FileOutputStream(_zipFile);
			   ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			   byte data[] = new byte[BUFFER];

			   try {
				    for(int i = 0; i < _files.length; i++) {
				    	File myFile = null;
				    	if(_files[i] != null) {
				    		myFile = new File(_files[i]);
				    		if(myFile != null) {
				    			if(myFile.exists()) {
			
			    					fi = new FileInputStream(_files[i]);
						    	   	origin = new BufferedInputStream(fi, BUFFER);
						    	   	// "/sdcard/logs/a.txt" gives entry "a.txt", and a path with no
						    	   	// slash keeps its whole name. Two paths with the same file
						    	   	// name make a duplicate entry, which ZipOutputStream rejects
						    	   	// by throwing, ending the loop.
						    	   	ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
				    	    		out.putNextEntry(entry);
				 
							    	int count;
						 
						    		while ((count = origin.read(data, 0, BUFFER)) != -1) {
						     			out.write(data, 0, count);
						   			}
						    		origin.close();
						    		fi.close();
				    	   		} else {
				    	   			Log.v("Compress", "File: " + _files[i] + " does not exist");
				    	   		}
				    		}
			    		}
				    }
				    // Closing the zip stream writes the archive's central directory; without this
				    // the output would not be a readable zip.
				    out.close();
				    dest.close();
			   } catch(Exception ex) {
				    ex.printStackTrace();
			   }
		   } catch (Exception ee) {
			   ee.printStackTrace();
		   } finally {
			   // If the loop ended early, this closes the last opened input and the output file.
			   if(fi != null) {
				   try {
					   fi.close();
				   } catch(IOException e) {
					   e.printStackTrace();
				   }
			   }
			   if(dest != null) {
				   try {
					   dest.close();
				   } catch(IOException e) {
					   e.printStackTrace();
				   }
			   }
		   }
	   
		  } catch (Exception e) {
		   e.printStackTrace();
		  }
	 }
	}
