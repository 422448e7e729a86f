package com.valdanex.davranis;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.util.AttributeSet;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GpsCalculator class override the Button as we have chosen this kind of design to show what we calculated. <br>
 * What it mainly do:
 * 	show the distance we have made,
 *  retrieve the weather conditions for the city we are by sending a get request,
 *  retrieve the speed limit of the road we are by sending a get request,
 *  calculate the speed we make compare to the speed limit,
 *  inform you if you need to stop driving,
 *  tell if it is night.
 * @see {@link HoursCounter}
 */
public class GpsCalculator extends Button {
    public int lFill;
    public int lWrap;

    /**
     * Overwritten from User.completeMode in run(). While false, tenSecondsUpdate fetches neither
     * weather nor speed limits.
     */
    private boolean mCompleteMode = false;

    Intent locationServiceIntent = null;

	private Location mCurrentLocation = null;
    private double mTotalDistance = 0; // We start everything from scratch
    private int mSpeed = 0;
    private boolean mStopAlertRunning = false;
    /**
     * Counted in one-second ticks while the speed is under 5. At 300 the prolonged stop alert
     * opens, and every dialog listener puts it back to 0.
     */
    private int mElapsed = 0; // How long have we stayed static ?
    /**
     * One tick per second since startUpdate. It is never reset, so it drives both the two-hour
     * check and the road-type percentages.
     */
    private int mTotalElapsed = 0; // How long have we been driving ?
    private boolean mTwoHoursAlerted = false; // The two-hour alert is given once a drive

    /**
     * Exactly one of these three grows on each tick, so their sum equals mTotalElapsed.
     */
    private int mCityElapsed = 0;
    private int mCitySideElapsed = 0;
    private int mBigRoadElapsed = 0;

    private String mStartCity = "Unknown"; // In which city did we start ?
    private String mCurrentCity = "Unknown"; // In which city are we now ?
    private Handler mHandler = null;

    private JSONObject mWeatherData = null; // The weather data
    private ArrayList<String> mWeathers = null; // The weather data would be saved;
    /**
     * Seconds since the last weather request. It is compared to 60 only on ten-second ticks.
     */
    private int mWeatherUpdate = 0;

    // Speed limit
    private Document mMapData = null;
    /**
     * 0 means no usable limit. Otherwise it holds the value SpeedLimitTask keeps after mapping
     * 130, 110 and 90 down.
     */
    private int mSpeedLimit = 0;
    /**
     * Seconds spent above each limit. A limit with no counter here is never counted.
     */
    private int mExcessTime30 = 0;
    private int mExcessTime50 = 0;
    private int mExcessTime70 = 0;
    private int mExcessTime80 = 0;
    private int mExcessTime100 = 0;
    private int mExcessTime110 = 0;
    /**
     * Ends up equal to mTotalElapsed at the tick the last limit was parsed.
     */
    private int mEvaluatedTime = 0;

    
    public boolean notificationIsDisplayed = false;
    /**
     * One fixed ID, so a new stop notification replaces the shown one and every listener cancels
     * it by the same ID.
     */
    public static final int notificationID = 1;

    public GpsCalculator(Context context) {
        super(context);
    }
    
    public GpsCalculator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GpsCalculator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 	We call this method at the creation of this class from the drive activity
     * 	@param drive Object
     * 	@see {@link DriveActivity}
     */
    public void init(DriveActivity drive) {
        setText("0.0 km");
        // mHandler must exist before startUpdate, because the first tick runs right away and its
        // finally block posts through it.
        mHandler = new Handler();
        mStartCity = "Unknown";
        mCurrentCity = "Unknown";
        mWeathers = new ArrayList<String>();

        // Runs the first tick synchronously, so mTotalElapsed is 1 once init returns. Calling it
        // again without stopUpdate starts a second chain and doubles the tick rate.
        startUpdate();
    }

    /**
     * 	We call this method to init a few things we couldn't do before like booleans. After that we check if the Gps is available for the location.
     */
    public void run() {
    	mCompleteMode = User.completeMode;
    	LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    	// The ticks keep running either way; this only offers the settings screen.
    	if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
    		showSettingsAlert();
    	}
    
    }

    public void stop() {
    	// Removes pending ticks only. The counters keep their values for a later startUpdate.
    	stopUpdate();
    }

    public void setCompleteMode(boolean complete) {
        mCompleteMode = complete;
    }
    
    public double getDist() {
        return mTotalDistance;
    }

    public void setTotalDist(double distance) {
        mTotalDistance = distance;
    }
    
    public int getCityPercent() {
    	// Truncating integer division: 3600 ticks split 1200 each give 33 per share, summing to
    	// 99. It needs mTotalElapsed above 0, which holds once init has run.
    	return (mCityElapsed * 100) / mTotalElapsed;
    }
    
    public int getCitySidePercent() {
    	return (mCitySideElapsed * 100) / mTotalElapsed;
    }
    
    public int getBigRoadPercent() {
    	return (mBigRoadElapsed * 100) / mTotalElapsed;
    }
    
    public int getSpeed() {
    	return mSpeed;
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
    }

    public double getCurrentLat() {
        // Returns -1 until a location has been set.
        if(mCurrentLocation == null) {
            return -1;
        }

        return mCurrentLocation.getLatitude();
    }

    public double getCurrentLong() {
        if(mCurrentLocation == null) {
            return -1;
        }
        
        return mCurrentLocation.getLongitude();
    }

    public void setCurrentLoc(Location location) {
        mCurrentLocation = location;
    }

    public String getStartCity() {
        return mStartCity;
    }

    public void setStartCity(String city) {
        mStartCity = city;
    }

    public String getCurrentCity() {
        return mCurrentCity;
    }

    public void setCurrentCity(String city) {
        mCurrentCity = city;
    }

    public boolean getCompleteMode() {
        return mCompleteMode;
    }

    public int getExcessTime30() {
        return mExcessTime30;
    }

    public int getExcessTime50() {
        return mExcessTime50;
    }

    public int getExcessTime70() {
        return mExcessTime70;
    }

    public int getExcessTime80() {
        return mExcessTime80;
    }

    public int getExcessTime100() {
        return mExcessTime100;
    }

    public int getExcessTime110() {
        return mExcessTime110;
    }

    /**
     * 	Returns the weather icon that has been recorded the most often
     */    
    public String getWeatherIcon() {
        // Let's create an HashMap with the different weather itemss
        Map<String, Integer> itemsMap = new HashMap<String, Integer>();
        // An empty list returns the empty string.
        String mostCommonItem = "";
        int max = -1;

        for(int i = 0; i < mWeathers.size(); i++) {
            String item = mWeathers.get(i);

            if(!itemsMap.containsKey(item)) {
                itemsMap.put(item, 1);
            } else {
                int count = itemsMap.get(item) + 1;
                itemsMap.put(item, count);
            }

            // Strict > means a tie goes to the value that reached the count first: 01d, 02d, 02d,
            // 01d gives 02d.
            if(itemsMap.get(item) > max) {
                max = itemsMap.get(item);
                mostCommonItem = item;
            }
        }

        return mostCommonItem;
    }
    /**
     * 	We calculate the height of the sun and say if it should be day or night depending on that.
     */    
    public boolean getNight() {
        // The calendar still uses the default time zone. The locale only sets conventions such as
        // the first day of the week.
        Calendar calendar = Calendar.getInstance(Locale.FRANCE);
        double sunHeight = SolarCalculations.CalculateSunHeight(getCurrentLat(), getCurrentLong(), calendar);
        // Only a height below -6 counts as night. Exactly 0, the 0 to -6 band and a NaN height all
        // give false.
        if(sunHeight > 0)
            return false;
        else if (sunHeight < 0 && sunHeight >= -6) // Return false in case of twilight
            return false;
        else if (sunHeight < -6)
            return true;
        // If for any reason we get here, return false by default
        return false;
    }
    
    private void getJSONWeather(String city) {
        WeatherTask task = new WeatherTask(city);
        task.execute();
    }
    
    private void getSpeedLimit() {
        SpeedLimitTask task = new SpeedLimitTask();
        task.execute();
    }
    
    public void updateText() {
    	// Because we want one decimal to show be beautiful for the user...
    	String distance = BigDecimal.valueOf(mTotalDistance / 1000).toPlainString();
    	int pointIndex = distance.indexOf('.');
    	// Keep the point and one number for the float part
    	distance = distance.subSequence(0, pointIndex + 2).toString();
    	// Like English like words (like, for example, kilometres), we add a s in case of the number of km is 2 or more
    	String word = "km";
    	// Plural from 2.0 km on; 1.9 km stays "km".
    	if(mTotalDistance / 1000 >= 2)
    	    word = "kms";
        
    	// To finish we implement it the button's text
        setText(distance + ' ' + word);
    }
    
    /**
     * 	Show the gps settings alert if the gps is disabled
     */
    public void showSettingsAlert(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
          
        // Setting Dialog Title
        builder.setTitle(getResources().getString(R.string.str_title_gpssettings));

        // Setting Dialog Message
        builder.setMessage(getResources().getString(R.string.str_gpsdisabled));
          
        // On pressing Settings button
        builder.setPositiveButton(getResources().getString(R.string.str_btn_settings), new SettingsClickListener());
          
        // on pressing cancel button
        builder.setNegativeButton(getResources().getString(R.string.str_btn_cancel), new CancelClickListener());
          
        // Showing Alert Message
        builder.show();
    }
    
    /**
     * 	Show the alert which tell the user to take a rest to stop driving.
     */
    public void showStopAlert(int title, int message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
          
        // Setting Dialog Title
        builder.setTitle(title);

        // Setting Dialog Message
        builder.setMessage(message);
          
        // On pressing stop driving button
        builder.setPositiveButton(getResources().getString(R.string.str_btn_stopdriving), new StopDriveClickListener());
          
        // on pressing continue button
        builder.setNegativeButton(getResources().getString(R.string.str_btn_continue), new ContinueClickListener());
        // The dismiss listener also fires after either button closes the dialog, so the reset
        // happens on every way out.
        builder.setOnDismissListener(new DismissListener());
        
        // Set before show so the next tick does not open a second dialog. Only the three listeners
        // clear it.
        mStopAlertRunning = true;
        builder.show();
    }

    public void showStopNotification(int title, int message) {
        Context context = getContext();
        Intent notificationIntent = new Intent(context, DriveActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(getResources().getString(title));
        mBuilder.setContentText(getResources().getString(message));
        mBuilder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationID, mBuilder.build());
        // While true, thirtySecondsUpdate rings again every 30 seconds until a dialog listener
        // clears it.
        notificationIsDisplayed = true;

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
            // Sound failures are only logged; the notification is already shown.
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class SettingsClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			getContext().startActivity(intent);
		}
    	
    }
    
    class CancelClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
    	
    }
    
    class StopDriveClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);
            notificationIsDisplayed = false;

			// Restarts the five-minute stillness count.
			mElapsed = 0;
			mStopAlertRunning = false;

			Context context = getContext();
	        Intent intentLaunch = new Intent(context, DriveActivity.class);
	        intentLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
	        intentLaunch.putExtra("Key_Action_Finish", true);
	        getContext().startActivity(intentLaunch);
		}
    	
    }
    
    class ContinueClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);
            notificationIsDisplayed = false;

			mElapsed = 0;
			mStopAlertRunning = false;
			dialog.cancel();
		}
    	
    }
    
    class DismissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);
            notificationIsDisplayed = false;

			mElapsed = 0;
			mStopAlertRunning = false;
			dialog.cancel();
		}
    	
    }
    
    class WeatherTask extends AsyncTask<Void, Void, Void> {
        private final String city;

        WeatherTask(String city) {
            this.city = city;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            mWeatherData = null;
            try {
                // The city name is URL-encoded so spaces and accents stay inside the q parameter.
                // The system properties davranis.weather and davranis.map point both servers elsewhere.
                URL url = new URL(System.getProperty("davranis.weather", "http://api.openweathermap.org/") + "data/2.5/weather?q=" + URLEncoder.encode(city, "UTF-8") + "&APPID=YOUR_OPENWEATHERMAP_APPID");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuffer json = new StringBuffer(1024);
                String tmp = "";

                while((tmp = reader.readLine()) != null)
                    json.append(tmp).append("\n");

                reader.close();

                // Written on the background thread. onPostExecute reads it on the UI thread after
                // doInBackground returns.
                mWeatherData = new JSONObject(json.toString());

                if(mWeatherData.getInt("cod") != 200) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Icons are appended only here, on the UI thread, one per processed response.
            if(mWeatherData != null) {
                try {
                    JSONArray weather = mWeatherData.getJSONArray("weather");
                    JSONObject weatherInfos = weather.getJSONObject(0);
                    // Let's store the info
                    mWeathers.add(weatherInfos.getString("icon"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    class SpeedLimitTask extends AsyncTask<Void, Void, Void> {
        SpeedLimitTask() {

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            mMapData = null;
            try {
                // Ask the overpass api for the ways with a speed limit around the current location
                URL overPassApi = new URL(
                    System.getProperty("davranis.map", "http://overpass-api.de/") + "api/interpreter?data=way(around:10," + mCurrentLocation.getLatitude() + "," +
                    mCurrentLocation.getLongitude() + ")[\"highway\"][\"maxspeed\"];(._;>;);out;");
            	URLConnection urlConnection = overPassApi.openConnection();
            	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Refuse DTDs so the answer can't pull in external entities
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Not supported by every parser
                }
                DocumentBuilder builder;

                builder = dbf.newDocumentBuilder();
            	
                mMapData = builder.parse(urlConnection.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        	if(mMapData != null) {
            	// The ways that are highways
            	NodeList lstNodes = mMapData.getDocumentElement().getElementsByTagName("way");

            	
            	for(int i = 0; i < lstNodes.getLength(); i++) {
            		Element e = (Element) lstNodes.item(i);
            		// Now, get the 'tag' tag, the tag is there we store main the useful data we want
            		NodeList tagList = e.getElementsByTagName("tag");
            		boolean limitFound = false;
            		
            		for(int j = 0; j < tagList.getLength(); j++) {
            			Node tmp = tagList.item(j);            			
            			// Check if is the maxspeed and not empty
            			if (tmp.getAttributes().item(0).getNodeValue().equals("maxspeed") && !tmp.getAttributes().item(1).getNodeValue().isEmpty())
            			{
                            try {
                                // Values that are not plain integers, such as "none" or "50 mph",
                                // throw and are skipped, leaving limitFound unchanged.
                                mSpeedLimit = Integer.parseInt(tmp.getAttributes().item(1).getNodeValue());
                                mEvaluatedTime = mTotalElapsed;
                                limitFound = true;

                                // Map some limits to the categories we count
                                switch (mSpeedLimit) {
                                    case 130:
                                        mSpeedLimit = 110;
                                        break;
                                    case 110:
                                        mSpeedLimit = 100;
                                        break;
                                    case 90:
                                        mSpeedLimit = 80;
                                        break;
                                }
                            } catch(NumberFormatException ex) {
                                ex.printStackTrace();
                            }
            			}
            		}
            		
            		// A way without a usable maxspeed sets the limit to 0, which turns excess
            		// counting off.
            		if(limitFound == false) {
            			mSpeedLimit = 0;
            		}
            	}
        	}
        }
    }
    
    // 1000 milliseconds = 1 second = gps seconds
    // 10 gps seconds = 10 seconds = gps ten seconds
    // 30 gps seconds = 30 seconds = gps thirty seconds
    // 300 gps seconds = 5 mins = counter reach 5 minutes = we tell him it should stop driving
    // 60 gps seconds = 1 min = we can refresh the weather through open-weather-map api
    
    private void oneSecondUpdate() {
    	updateText();

        // To know if we're excedding speed limit
        if(mSpeedLimit > 0 && mSpeed > mSpeedLimit) {
            switch(mSpeedLimit) {
            case 30:
                mExcessTime30++;
                break;
            case 50:
                mExcessTime50++;
                break;
            case 70:
                mExcessTime70++;
                break;
            case 80:
                mExcessTime80++;
                break;
            case 100:
                mExcessTime100++;
                break;
            case 110:
                mExcessTime110++;
                break;
            }
        }

        // Bands by speed: up to 50 is city, 51 to 80 city side, above 80 big road.
        if(mSpeed <= 50) {
            mCityElapsed++;
        } else if (mSpeed <= 80){
            mCitySideElapsed++;
        } else {
            mBigRoadElapsed++;
        }
        
        // Just here we test if the user movd, if he's doing a little thing (like putting his phon on his face, standing against a tree), don't warn him.
        // If he don't limit it's stopped since 5 mins then, warn him
        if (mSpeed < 5)  {
        	mElapsed++;
        	// Tests the time, a notif is displayed every 5 mins
        	if(mElapsed >= 300 && mStopAlertRunning == false) {
        		showStopAlert(R.string.str_title_prolongatedstop, R.string.str_prolongatedstop);
                showStopNotification(R.string.str_title_journey, R.string.str_forgetdrive);
        		// If the alerte is dismissed, elapsed is re-initialized. It's incrementes since 0
        	}
        	
        	// The user has been driving for two hours, say him to stop driving
        	if(mTotalElapsed >= 7200 && mStopAlertRunning == false && !mTwoHoursAlerted) {
        		mTwoHoursAlerted = true;
        		showStopAlert(R.string.str_title_toolong, R.string.str_excesstwohours);
                showStopNotification(R.string.str_title_toolong, R.string.str_excesstwohours);
        		// For total elapsed, it's never initialize, compared since we started
        	}
        } else {
        	// Any tick at 5 or above restarts the stillness count.
        	mElapsed = 0;
        }
    }

    private void tenSecondsUpdate() {
        // Update the weather only if we have enough data
        if(mCurrentLocation != null && mCompleteMode) {
            // The counter is reset here on a ten-second tick, so later checks see 10, 20 … 60 and
            // refresh once a minute. If this branch is skipped, the next ten-second tick with a
            // known city refreshes.
            if(!mCurrentCity.equals("Unknown") && (mWeatherUpdate >= 60 || mWeathers.isEmpty())) {
                getJSONWeather(mCurrentCity);
                mWeatherUpdate = 0;
            }
            // Get the speed limit for the road.
            getSpeedLimit();
        }
    }

    private void thirtySecondsUpdate() {
        // Ring again while the stop notification is displayed
        if(notificationIsDisplayed) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startUpdate() {
    	update.run();
    }

    public void stopUpdate() {
    	mHandler.removeCallbacks(update);
    }
    
    Runnable update = new Runnable() {
        @Override
        public void run() {
        	try {
        	    // Incremented before the checks, so the first ten-second work runs on the tenth
        	    // tick, not the first.
        	    mTotalElapsed++;
        	    mWeatherUpdate++;

                // Every ten seconds
                if(mTotalElapsed % 10 == 0) {
                    // If there is Thirty seconds elapsed
                    if(mTotalElapsed % 30 == 0) {
                        thirtySecondsUpdate();
                    }
                    // Update the weather and the speed limit
                    tenSecondsUpdate();
                }

                oneSecondUpdate();
        	} finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mHandler.postDelayed(update, 1000);
        	}
        	
        }
    };
}
