/*
 * Keeps one event, held in User's static fields, up to date and announces new ones. The
 * constructor checks the stored end date. An expired event has its end date and bonus/malus
 * settings reset and saved before a replacement is fetched, and with no stored end date or title a
 * fetch starts straight away. The fetch runs on a background task; on success its fields are
 * parsed into User, saved and shown in a dialog.
 */
package com.valdanex.davranis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.OkHttpClient;

public class EventSetup {
	private OkHttpClient mClient = null;
	private Context mContext = null;

	/**
	 * Reads title and text from User, so it shows fresh data only once parseEvent has run.
	 */
	public static void showNewEvent(Context context) {
		AlertDialog.Builder tmpAlert = new AlertDialog.Builder(context);
    	tmpAlert.setTitle(User.eventTitle);
    	tmpAlert.setMessage(User.eventDesc);
    	tmpAlert.setPositiveButton(R.string.str_btn_ok, new CancelClickListener());
    	tmpAlert.show();
	}
	
    static class CancelClickListener implements DialogInterface.OnClickListener {      
    	public void onClick(DialogInterface dialog, int which) {
    		dialog.cancel();
    	}
    }
    
	public EventSetup(Context context, OkHttpClient cl) {
		mContext = context;
		
		if (cl == null)
			mClient = new OkHttpClient();
		else
			mClient = cl;
		
		if (!User.eventEnd.isEmpty() && !User.eventTitle.isEmpty()) {
			Calendar currentDate = Calendar.getInstance(Locale.FRANCE);
		    Calendar eventDate = Calendar.getInstance(Locale.FRANCE);
		    
		    try {
				// Day/month/year text parses to midnight at the start of that day, so the reset
				// below fires as soon as the end day begins. On a parse failure eventDate keeps
				// the time it was created at.
				eventDate.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(User.eventEnd));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		    
		    if (currentDate.compareTo(eventDate) > 0) {
		    	// We need to reset the event
		    	User.eventEnd = "";
		    	User.eventMalusAction = "add";
		    	User.eventBonusAction = "add";
		    	User.eventMalusCoef = 0;
		    	User.eventBonusCoef = 0;
		    	User.saveUser(mContext);
		    	
		    	downloadEventInfo();
		    }
		} else {
			downloadEventInfo();
		}
	}
	
	/**
	 * Expects at least seven '#'-separated fields with integers at positions 4 and 6; anything
	 * else throws on the main thread before the save.
	 */
	private void parseEvent(String[] info) {
		User.eventTitle = info[0];
		User.eventDesc  = info[1];
		User.eventEnd   = info[2];
		
		User.eventBonusAction = info[3];
		User.eventBonusCoef = Integer.parseInt(info[4]);
		
		User.eventMalusAction = info[5];
		User.eventMalusCoef = Integer.parseInt(info[6]);
		
		User.saveUser(mContext);
	}
	
	private void downloadEventInfo() {
		new DownloadEventTask().execute();
	}
	
	class DownloadEventTask extends AsyncTask<Void, Void, String[]>  {
		
        protected String[] doInBackground(Void... params) {
        	String[] event = null;

        	try {
        		event = Utility.getCurrentEvent(mClient).split("#");
				// An empty reply splits into a single empty string, so the event[0] check is what
				// turns it into null.
				if (event.length <= 0 || event[0].isEmpty())
					event = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
        
        	return event;
        }
        
        protected void onPostExecute(String[] event) {
        	// Null, from an empty reply or an IOException, leaves User untouched and shows no
        	// dialog.
        	if (event != null) {
        		parseEvent(event);
        		EventSetup.showNewEvent(mContext);
        	}
        }
    }

}
