/*
 * Handles each queued intent on the IntentService worker thread, downloading one dictionary file
 * into the public Downloads folder and showing a progress notification. The target name comes from
 * the downloadDictName extra. When autoDownload normalizes to a value, the selected checker locale
 * is used instead. The URL is the downloadURL extra followed by that name. Afterwards a MESSENGER
 * extra, if present, receives the result; otherwise a successful file is imported.
 */
package com.fenlerel.spellcheckerpremium;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SCDownloadService extends IntentService {

	/**
	 * Reset to canceled before each transfer and set to OK only after every byte has been read.
	 */
	private int downloadStatus = Activity.RESULT_CANCELED;
	DictionaryManager dictionaryManager; 
	
  /**
   * Created lazily and shared by every instance in the process. A name is added before its
   * download and removed after the result is reported.
   */
  private static List<String> pendingDownloads; 



	public SCDownloadService() {
		super("SpellChecker DownloadService");
	}
	
	/**
	 * Returns without doing anything for non-premium users, for auto downloads before Ice Cream
	 * Sandwich, for dictionaries already installed and for names DictionaryManager rejects.
	 */
	protected void onHandleIntent(Intent intent) {
 		dictionaryManager = new DictionaryManager(this);
  	Resources r = getResources();
  	
  	// Only premium users can download dictionaries
  	if(!DictionaryManager.isPremium(this)) {
    	return;
    }
  	
  	InputStream input = null;
  	OutputStream output = null;
     
  	Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
  	
  	String downloadDictName = DictionaryManager.normalizeLocale(intent.getStringExtra("downloadDictName"));
  	String autoDownload = DictionaryManager.normalizeLocale(intent.getStringExtra("autoDownload"));
  	
  	// the name and URL for our files
  	String mainDictName = "main_" + downloadDictName + ".jet";
  	// No separator is added between the two parts. Example: for the name de, the URL is the extra
  	// followed directly by de, and the file is main_de.jet.
  	String downloadURL = intent.getStringExtra("downloadURL") + downloadDictName;
  	
  	if(LocaleMapper.normalize(autoDownload) != null) {
  		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
  			return;
  		}
  		downloadDictName = LocaleMapper.normalize(DictionaryManager.normalizeLocale(dictionaryManager.getSelectedLocale(this)));
      	mainDictName = "main_" + downloadDictName + ".jet";
      	downloadURL = intent.getStringExtra("downloadURL") + downloadDictName;
  	}
    // is it installed?
  	if(DictionaryManager.isDictionaryInstalled(downloadDictName,  this) == true) {
  	  return;
  	}

  	if (!dictionaryManager.isValidDictionary(downloadDictName))
  		return;
  	
  	if(dictionaryManager.isOnline()) {
  		File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  		File mainDictFile = new File(downloadFolder, mainDictName);
  		
			// clear any stale dictionaries
  		if(mainDictFile.exists()) {
  			mainDictFile.delete();
  		}

  		if(pendingDownloads==null) {
        pendingDownloads = Collections.synchronizedList(new ArrayList<String>());
  		}
  		// A name already in progress elsewhere is skipped entirely, with no notification and no
  		// message to the sender.
  		if(!pendingDownloads.contains(downloadDictName)) {
    		pendingDownloads.add(downloadDictName);
    		
     		// Set up the notification for a download

    		boolean haveFiles = true;
  			NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    			
    		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
    		
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        notification.setContentTitle(r.getString(R.string.download_desc))
           .setContentText(LocaleMapper.toLocale(downloadDictName).getDisplayName())
           		.setAutoCancel(true)
           		.setContentIntent(contentIntent)
           		.setSmallIcon(R.drawable.ic_launcher);
        Random x = new Random();
        // The ID lies between 1 and 5000. Each later notify reuses it, so one notification is
        // updated rather than new ones being added.
        int notID = x.nextInt(5000)+1;
        
        mNM.notify(notID , notification.build());
  		

        // Download the file
  			downloadStatus = Activity.RESULT_CANCELED;
  			try {

          URL url = new URL(downloadURL);
          URLConnection conection = url.openConnection();
          conection.connect();
          
          // content length for the progress bar
          int lenghtOfFile = conection.getContentLength();
              
          // download the file
          input = new BufferedInputStream(url.openStream());
          
          // When the server sends no length, getContentLength returns -1, and the cut-off check
          // after the loop can never fail.
          notification.setProgress(lenghtOfFile, 0, false);
      
          mNM.notify(notID, notification.build());
         
          output = new FileOutputStream(mainDictFile.getPath());
                  
          // Reads in chunks of 3072 bytes; each chunk updates the notification before it is
          // written to the file.
          byte data[] = new byte[3072];
          long total = 0;
          int count = 0;
          while ((count = input.read(data)) != -1) {
            total += count;
							// publishing the progress....
            notification.setProgress(lenghtOfFile, (int)total, false);
            mNM.notify(notID, notification.build());
          
            // writing data to file
            output.write(data, 0, count);
          }
          // Example: with a stated length of 1000 and 600 bytes read, this throws. The catch then
          // marks the download failed, and downloadStatus stays canceled.
          if (total < lenghtOfFile)
            throw new IOException("Download cut off at " + total + " of " + lenghtOfFile + " bytes");
                
          // download successful
          downloadStatus = Activity.RESULT_OK;
          haveFiles=true;
          
        } catch (Exception e) {
          e.printStackTrace();
         
          haveFiles=false;
        } finally {
          // Each stream is closed in its own try, so a failure closing the input does not skip
          // closing the output.
          if(input != null) {
            try {
            	input.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
          }
          if(output != null) {
            try {
                output.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
          }  
        } 

        if(haveFiles==false){
        	notification.setContentText(LocaleMapper.toLocale(downloadDictName).getDisplayName() + " " + r.getString(R.string.dict_download_failed));
        } else {
        	notification.setContentText(LocaleMapper.toLocale(downloadDictName).getDisplayName() + " " + r.getString(R.string.dict_download_complete));
        }
        // A maximum of zero removes the progress bar and leaves only the final text.
        notification.setProgress(0,0,false);
        mNM.notify(notID, notification.build());
        

  	    Bundle extras = intent.getExtras();
  	    if (extras != null) {
  	    	// A caller that supplies a Messenger gets the Activity result code in arg1 and the
  	    	// file name in obj, and importing is left to that caller.
  	    	Messenger messenger = (Messenger)extras.get("MESSENGER");
  	    	if(messenger!=null) {
  	      	Message msg = Message.obtain();
  	      	msg.arg1 = downloadStatus;
  	      	msg.obj = mainDictName;
  	      			
  	      	try {
  	        	messenger.send(msg);
  	      	} catch (RemoteException e) {
  						Log.w("SCDownloadService", "Exception sending message", e);
  	      	}
  	    	}
  	    	else if (haveFiles) {
  	  		  // The import runs only when extras exist and no messenger was given.
  	  		  dictionaryManager.importDownloadedDictionaries(mainDictName);
  	    	}
  	    }

  			// Removed after reporting, so a later request for the same name can start a new
  			// download.
  			pendingDownloads.remove(downloadDictName);
  		}
  	} else {
  		// no Internet connection available
  		onDownloadDeferred(this);
  	}

	}
	
	/**
	 * Called when no Internet connection is available for a download.
	 */
	public void onDownloadDeferred(Context ctx) {
	}
	
}
