/*
 * Tracks a drive from GPS in a foreground service and broadcasts its progress once a second. An
 * intent with the start action posts an ongoing notification, registers locationListener for GPS
 * fixes and starts the update Runnable; the stop action undoes all of this and resets the totals.
 * The listener keeps the latest fix, the summed distance and the speed. On each tick, update reads
 * these, starts a reverse-geocoding lookup every tenth tick, and sends them as extras of a
 * broadcast whose action is TAG. The listener callbacks, the Handler ticks and the lookup's result
 * all run on the main thread, so they share these fields without locks.
 */
package com.valdanex.davranis;

import adrt.ADRTLogCatReader;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * @class : LocationService
 * @Extend : Service
 * @superclass : Service
 * @Description : Service for background information when we driving
 * 
 */
public class LocationService extends Service {

    /**
     * Also used as the broadcast action, so receivers filter on this string.
     */
    public static final String TAG = "LOCATIONGPS";

    /**
     * Compared with the incoming intent's action in onStartCommand to choose between starting and
     * stopping tracking.
     */
    public static String STARTFOREGROUND_ACTION = "com.valdanex.davranis.action.startforeground";
    public static String STOPFOREGROUND_ACTION = "com.valdanex.davranis.action.stopforeground";

    /**
     * Extra keys of the progress broadcast; receivers read the values under these names.
     */
    public static final String LOCATION_LAT = "location_latitude";

    public static final String LOCATION_LON = "location_longitude";

    public static final String TOTALDISTANCE = "totaldistance";

    public static final String SPEED = "speed";

    public static final String STARTCITY = "start_city";

    public static final String STOPCITY = "stop_city";

    /* LocationService current attributes */
    private LocationManager mLocationManager = null;
    private locationListener mLocationListener = null;
    private Location mCurrentLocation = null;
    /**
     * Metres summed over successive fixes since tracking started; the stop action resets it to 0.
     */
    private double mTotalDistance = 0;
    /**
     * Latest speed in whole km/h.
     */
    private int mSpeed = 0;
    /**
     * Stays "Unknown" until a lookup returns a locality; the first locality found becomes the
     * start city.
     */
    private String mStartCity = "Unknown";
    private String mCurrentCity = "Unknown";
    private Handler mHandler = null;
    /**
     * Counts ticks that had a location; it is used only to space out city lookups.
     */
    private int mElapsed = 0;

    /**
     * Passed to requestLocationUpdates as the minimum distance and time between fixes.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    private static final long MIN_TIME_BW_UPDATES = 2000; // 2 s

    /**
     * locationListener private class
     * 
     * @Constructor
     * @Extend : LocationListener
     * @superclass : LocationListener
     * 
     */
    private class locationListener implements LocationListener {
        /**
         * The provider name is not stored.
         */
        public locationListener(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // The first fix only becomes the reference point; distance and speed start with the
            // second fix.
            if (mCurrentLocation != null) {
                mTotalDistance += mCurrentLocation
                        .distanceTo(location);

                // Both timestamps are in milliseconds and are divided as longs, so the gap is
                // whole seconds: 2500 ms gives 2. For example, 50 m over 2000 ms gives 25 m/s,
                // which is 90 km/h.
                double timeDiff = (location.getTime() - mCurrentLocation
                        .getTime()) / 1000;

                double speed = mCurrentLocation.distanceTo(location)
                        / timeDiff;

                // A speed reported by the provider, in m/s, replaces the computed one.
                if (location.hasSpeed()) {
                    speed = location.getSpeed();
                }

                speed = speed * 3.6; // m/s to km/h

                // The cast truncates, so 89.9 km/h is stored as 89.
                mSpeed = (int) speed;
            }

            mCurrentLocation = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Restarted by the system after it was killed: the drive it tracked is gone
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // The action decides the mode. The start action builds the notification and begins
        // tracking, unless it already does; the stop action tears everything down.
        if (intent.getAction().equals(STARTFOREGROUND_ACTION) && mLocationListener == null) {
            // Tapping the notification body opens DriveActivity as a launcher entry; the stop
            // action opens it with the extra Key_Action_Stop set to true.
            Intent notificationIntent = new Intent(this, DriveActivity.class);

            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            Intent stopIntent = new Intent(this, DriveActivity.class);

            stopIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            stopIntent.putExtra("Key_Action_Stop", true);

            // Both use request code 0. The stop intent differs by its action, so it gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its stop extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            PendingIntent stopPendingIntent = PendingIntent.getActivity(this, 0,
                    stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String stopBtn = this.getResources().getString(R.string.str_btn_stopdriving);

            NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_clock, stopBtn, stopPendingIntent).build();

            android.support.v7.app.NotificationCompat.Builder mBuilder = new android.support.v7.app.NotificationCompat.Builder(
                    this);

            mBuilder.setSmallIcon(R.drawable.ic_car);

            mBuilder.setContentTitle(this.getResources().getString(R.string.str_title_journey));

            mBuilder.setContentText(this.getResources().getString(R.string.str_youaredriving));

            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setOngoing(true);

            mBuilder.setWhen(0);

            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

            mBuilder.addAction(stopAction);

            // Start foreground service.
            startForeground(DriveActivity.notificationID, mBuilder.build());

            // Created on the thread running onStartCommand, so update's ticks run on that thread's
            // looper.
            mHandler = new Handler();

            initializeLocationManager();

            mLocationListener = new locationListener(LocationManager.GPS_PROVIDER);

            // If the request throws, the exception is only printed; update still runs but sends
            // nothing, because no location ever arrives.
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);

            } catch (java.lang.SecurityException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            // The first tick runs at once; after that the Runnable reposts itself every second.
            this.startUpdate();
        } else if (intent.getAction().equals(STOPFOREGROUND_ACTION)) {
            // mLocationManager is set only in the start branch, together with mHandler, so this
            // check also ensures stopUpdate has a handler.
            if (mLocationManager != null) {
                stopUpdate();
                try {
                    mLocationManager.removeUpdates(mLocationListener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Clearing the listener lets a later start action pass its null check and begin a new
            // drive with zeroed totals.
            mLocationManager = null;
            mLocationListener = null;

            mCurrentLocation = null;
            mTotalDistance = 0;
            mSpeed = 0;

            mStartCity = "Unknown";
            mCurrentCity = "Unknown";

            stopForeground(true);

            stopSelf();
        }

        // Also returned after the stop branch and for a start that arrives while already tracking;
        // a later system restart with a null intent is caught at the top and stops the service.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    private void initializeLocationManager() {
        // Looked up once and reused until the stop action clears it.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public void startUpdate() {
        update.run();
    }

    public void stopUpdate() {
        // Called from onStartCommand on the main thread, where update also runs, so no tick is
        // mid-run and removing the pending one ends the cycle.
        mHandler.removeCallbacks(update);
    }

    /**
     * Each tick schedules the next one in finally, even after an exception, giving one tick per
     * second until stopUpdate removes it.
     */
    Runnable update = new Runnable() {
        @Override
        public void run() {
            try {
                if (mCurrentLocation != null) {
                    // mElapsed only advances on ticks that have a location. Tick 0 starts a city
                    // lookup at once, then every 10th tick does.
                    if (mElapsed % 10 == 0) {  //each 10 secondes get city name
                        // The lookup may wait on the network, so it runs off the main thread and
                        // its city reaches the next broadcasts.
                        new AsyncTask<Location, Void, List<Address>>() {
                            @Override
                            protected List<Address> doInBackground(Location... location) {
                                Geocoder gcd = new Geocoder(LocationService.this,
                                        Locale.getDefault());
                                List<Address> addresses;
                                try {
                                    addresses = gcd.getFromLocation(
                                            location[0].getLatitude(),
                                            location[0].getLongitude(), 1);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // On a network or service error the lookup yields an empty
                                    // list, which onPostExecute turns into "Unknown".
                                    addresses = new ArrayList<Address>();
                                }
                                return addresses;
                            }

                            @Override
                            protected void onPostExecute(List<Address> addresses) {
                                String cityName = "Unknown";

                                if (addresses.size() > 0 && addresses.get(0).getLocality() != null) {
                                    cityName = addresses.get(0).getLocality();
                                }

                                // If lookups return Unknown, A, Unknown, B, the start city stays
                                // Unknown until A arrives and then stays A, while the current city
                                // goes A, A, B. An unknown result never overwrites a known current
                                // city.
                                if (mStartCity.equals("Unknown")) {
                                    mStartCity = cityName.equals("Unknown") ? "Unknown"
                                            : cityName;

                                    mCurrentCity = mStartCity;
                                } else {
                                    mCurrentCity = cityName.equals("Unknown") ? mCurrentCity
                                            : cityName;
                                }
                            }
                        }.execute(mCurrentLocation);
                    }
            
                    // Sent on every tick that has a location; setPackage limits delivery to
                    // receivers in this app.
                    Intent intent = new Intent(LocationService.TAG);
                    intent.setPackage(getPackageName());

                    intent.putExtra(LocationService.LOCATION_LAT,
                            mCurrentLocation.getLatitude());

                    intent.putExtra(LocationService.LOCATION_LON,
                            mCurrentLocation.getLongitude());

                    intent.putExtra(LocationService.TOTALDISTANCE,
                            mTotalDistance);
                    intent.putExtra(LocationService.SPEED, mSpeed);

                    intent.putExtra(LocationService.STARTCITY, mStartCity);
                    intent.putExtra(LocationService.STOPCITY, mCurrentCity);

                    sendBroadcast(intent);

                    mElapsed++;
                }
            } finally {
                mHandler.postDelayed(update, 1000);
            }
        }
    };
}
