/*
 * Holds one friend's public profile as read from a JSON object, plus an avatar bitmap that is set
 * separately. Missing keys fall back to empty strings or zero, and toJSON writes the same keys
 * back. toString builds the multi-line text shown on friend buttons.
 */
package com.valdanex.davranis;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendInfos {
	private String mFCarnetNumber = "";
	private String mFPseudo       = "";
	private String mFEmail        = "";
	private double mFDrove        = 0;
	private int mFTotalPoints     = 0;
	private int mFWeeklyPoints	  = 0;
	private int mFCurrentSerie    = 0;
	
	private String mFbId    	  = "";
	private Bitmap mFAvatar       = null;
	
	/**
	 * Each opt call takes its default when the key is absent, so a partial server reply still
	 * builds an object.
	 */
	public FriendInfos(JSONObject userInfo) {
		mFCarnetNumber  = userInfo.optString("carnet_number", "");
		mFPseudo        = userInfo.optString("pseudo", "");
		mFEmail         = userInfo.optString("email", "");
		mFDrove         = userInfo.optDouble("drove", 0);
		mFTotalPoints   = userInfo.optInt("total_points", 0);
		mFWeeklyPoints  = userInfo.optInt("weekly_points", 0);
		mFbId           = userInfo.optString("fb_id", "");
		mFCurrentSerie  = userInfo.optInt("current_serie", 0);	}
	
	public String toString(boolean exactValues) {
		// The plural unit applies only above 2, so 2.0 shows "km" and 2.5 shows "kms".
		String drove    = (mFDrove > 2 ?  "kms" : "km");
		String doubleDrove = String.valueOf(mFDrove);
		// Cuts one character past the decimal point, so 12.345 becomes "12.3" and 7.0 stays "7.0".
		doubleDrove = doubleDrove.subSequence(0, doubleDrove.indexOf(".") + 2).toString(); // Keep only one digit after the decimal point


		String friendString =   mFPseudo + "\n";
		
		// Distance and total points appear only with exactValues, while weekly points and the week
		// streak are always shown.
		if (exactValues)
			friendString += "Conduits : " + doubleDrove + " " + drove + "\n" +
				            "" + mFTotalPoints + " pt(s) au total\n";
		
		friendString += "" + mFWeeklyPoints + " pt(s) cette semaine\n" + 
					  	   "Sur une serie de " + mFCurrentSerie + " semaine(s)";

		return friendString;
	}
	
	/**
	 * The avatar is not written, so a round trip through JSON loses it.
	 */
	public JSONObject toJSON() {
		JSONObject userInfo = new JSONObject();

		try {
			userInfo.put("carnet_number", mFCarnetNumber);
			userInfo.put("pseudo", mFPseudo);
			userInfo.put("email", mFEmail);
			userInfo.put("drove", mFDrove);
			userInfo.put("total_points", mFTotalPoints);
			userInfo.put("weekly_points", mFWeeklyPoints);
			userInfo.put("fb_id", mFbId);
			userInfo.put("current_serie", mFCurrentSerie);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		return userInfo;
	}
	
	public String getPseudo() {
		return mFPseudo;
	}
	
	public String getCarnetNumber() {
		return mFCarnetNumber;
	}
	
	public String getEmail() {
		return mFEmail;
	}
	
	public double getDrove() {
		return mFDrove;
	}
	
	public int getTotalPoints() {
		return mFTotalPoints;
	}
	
	public String getFacebookId() {
		return mFbId;
	}
	
	public int getCurrentSerie() {
		return mFCurrentSerie;
	}
	
	public Bitmap getBitmap() {
		return mFAvatar;
	}
	
	public void setBitmap(Bitmap bitmap) {
		mFAvatar = bitmap;
	}
}
