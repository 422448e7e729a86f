package com.valdanex.davranis;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * 	The HoursCounter class derivate from button as the GpsCalculator in order to show a counter in the interface
 *  @see {@link GpsCalculator}
 */
public class HoursCounter extends Button {

    /**
     * Seconds since realElapsedTime, recomputed from the clock on each tick.
     */
    public int elapsedTime;
    public long realElapsedTime;
    private Handler mHandler;

    public HoursCounter(Context context) {
        super(context);
        init();
    }

    public HoursCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HoursCounter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        setGravity(Gravity.CENTER);
        setText("00h00");
        // Must be set before startUpdate, whose finally block posts through it. update is already
        // set, since field initializers run before the constructor body.
        mHandler = new Handler();
        startUpdate();
        
        // These run after the first tick, which measured from 0, and overwrite its result.
        elapsedTime = 0;
        realElapsedTime = SystemClock.elapsedRealtime();
        refreshText();
    }
    /**
     * 	Get the number of minutes we already are driving
     * 	@return minutes
     */
    public int getMinutes() {
        // Minutes within the current hour: 3725 s gives (3725 - 3600) / 60 = 2.
        return (elapsedTime - ((elapsedTime / 3600) * 3600)) / 60;
    }

    /**
     * 	Get the number of hours we already are driving
     * 	@return hours
     */
    public int getHours() {
        return elapsedTime / 3600;
    }
    
    /**
     * 	Set the current time we need
     * 	@param time
     */
    public void setTime(int time) {
    	// The start is moved back too, so the next tick counts on from the given time.
    	elapsedTime = time;
    	realElapsedTime = SystemClock.elapsedRealtime() - time * 1000L;
    	refreshText();
    }
    
    public void refreshText() {
    	int elapsed = elapsedTime;
    	
    	int hours = (elapsed / 3600);
    	int minutes = (elapsed - (hours * 3600)) / 60;
    	
    	String result = String.valueOf(hours);
    	result += "h";
    	// Minutes are not zero-padded: 3725 s shows "1h2".
    	result += String.valueOf(minutes);
    	setText(result);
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
            	//update it every 20 seconds
                long nowElapsed = SystemClock.elapsedRealtime();
                // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
                long elapsed = nowElapsed - realElapsedTime;

                elapsedTime = (int) (elapsed / 1000);
            
            	refreshText();
        	} finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mHandler.postDelayed(update, 20000);
        	}
        	
        }
    };
}
