/*
 * Holds one journey as plain mutable fields that mirror the columns JourneyDAO writes and reads.
 * JourneyDAO.selectJourney builds an instance through the full constructor from a database row,
 * and addJourney and modifyJourney read it back through the getters. The id is the value
 * modifyJourney matches rows on.
 */
package com.valdanex.davranis;

public class JourneyData {
	
	/**
	 * The database primary key; it comes from the constructor or setId and only points at a row
	 * once it holds a value stored in the table.
	 */
	private long mId = 0;
	private boolean mCompleteMode = false;
	/**
	 * String fields start as the empty string, but the constructor replaces them with whatever is
	 * passed, including null when the database column is NULL.
	 */
	private String mStartCity = "";
	private String mStopCity = "";
	private String mDate = "";
	private String mCirculation = "";
	private String mRoadType = "";
	/**
	 * These three are percentages of mDrove; JourneyDAO.getSeparatedDrove multiplies the mileage
	 * by each one and divides by 100.
	 */
	private int mCityPercent = 0;
	private int mCitySidePercent = 0;
	private int mBigRoadPercent = 0;
    private int mElapsedTime = 0;
	private int mPoints = 0;
	/**
	 * Kilometre count, kept as a double and the only floating-point field; JourneyDAO adds it up
	 * in getDrove, getDroveByCarType and getSeparatedDrove.
	 */
	private double mDrove = 0;
	private String mCommentsString = "";
	/**
	 * One counter per speed limit; JourneyDAO.getExcessPercent divides one of them by the elapsed
	 * time.
	 */
	private int mExcess30 = 0;
	private int mExcess50 = 0;
	private int mExcess70 = 0;
	private int mExcess80 = 0;
	private int mExcess100 = 0;
	private int mExcess110 = 0;
	private String mWeatherIcon = "";
	/**
	 * Saved as 1 or 0 in the database.
	 */
	private boolean mNight = false;
	/**
	 * Annotated with Utility.CarType; JourneyDAO only tells 0 apart from any other value.
	 */
	private @Utility.CarType int mCarType = 0;
	
	/**
	 * The parameter order differs from the table's column order: complete mode comes second, and
	 * the percentages come before the elapsed time. Callers must follow this list rather than the
	 * schema.
	 */
	public JourneyData(long pId, boolean pCompleteMode, String pStartCity, String pStopCity,
			String pDate, String pCirculation, String pRoadType, int pCityPercent,
            int pCitySidePercent, int pBigRoadPercent, int pElapsedTime, int pPoints,
            double pDrove, String pCommentsString, int pExcess30, int pExcess50, int pExcess70,
			int pExcess80, int pExcess100, int pExcess110, String pWeatherIcon, int pCarType, boolean pNight) {
		mId = pId;
		mCompleteMode = pCompleteMode;
		mStartCity = pStartCity;
		mStopCity = pStopCity;
		mDate = pDate;
		mCirculation = pCirculation;
		mRoadType = pRoadType;
		mCityPercent = pCityPercent;
		mCitySidePercent = pCitySidePercent;
		mBigRoadPercent = pBigRoadPercent;
        mElapsedTime = pElapsedTime;
		mPoints = pPoints;
		mDrove = pDrove;
		mCommentsString = pCommentsString;
		mExcess30 = pExcess30;
		mExcess50 = pExcess50;
		mExcess70 = pExcess70;
		mExcess80 = pExcess80;
		mExcess100 = pExcess100;
		mExcess110 = pExcess110;
		mWeatherIcon = pWeatherIcon;
		mNight = pNight;
		mCarType = pCarType;
	}

	/**
	 * modifyJourney sends this value as the key of the row to update.
	 */
	public long getId() { return mId; }

	public void setId(long pId) { mId = pId; }

	public boolean isCompleteMode() { return mCompleteMode; }

	public void setCompleteMode(boolean pCompleteMode) { mCompleteMode = pCompleteMode; }

	public String getStartCity() { return mStartCity; }

	public void setStartCity(String pStartCity) { mStartCity = pStartCity; }

	public String getStopCity() { return mStopCity; }

	public void setStopCity(String pStopCity) { mStopCity = pStopCity; }

	public String getDate() { return mDate; }

	public void setDate(String pDate) { mDate = pDate; }

	public String getCirculation() { return mCirculation; }

	public void setCirculation(String pCirculation) { mCirculation = pCirculation; }

	public String getRoadType() { return mRoadType; }

	public void setRoadType(String pRoadType) { mRoadType = pRoadType; }

	public int getCityPercent() { return mCityPercent; }

	public void setCityPercent(int pCityPercent) { mCityPercent = pCityPercent; }

	public int getCitySidePercent() { return mCitySidePercent; }

	public void setCitySidePercent(int pCitySidePercent) { mCitySidePercent = pCitySidePercent; }

	public int getBigRoadPercent() { return mBigRoadPercent; }

	public void setBigRoadPercent(int pBigRoadPercent) { mBigRoadPercent = pBigRoadPercent; }

	public int getElapsedTime() { return mElapsedTime; }

	public void setElapsedTime(int pElapsedTime) { mElapsedTime = pElapsedTime; }

	public int getPoints() { return mPoints; }

	public void setPoints(int pPoints) { mPoints = pPoints; }

	public double getDrove() { return mDrove; }

	public void setDrove(double pDrove) { mDrove = pDrove; }

	public String getCommentsString() { return mCommentsString; }

	public void setCommentsString(String pCommentsString) { mCommentsString = pCommentsString; }

	public int getExcess30() { return mExcess30; }

	public void setExcess30(int pExcess30) { mExcess30 = pExcess30; }

	public int getExcess50() { return mExcess50; }

	public void setExcess50(int pExcess50) { mExcess50 = pExcess50; }

	public int getExcess70() { return mExcess70; }

	public void setExcess70(int pExcess70) { mExcess70 = pExcess70; }

	public int getExcess80() { return mExcess80; }

	public void setExcess80(int pExcess80) { mExcess80 = pExcess80; }

	public int getExcess100() { return mExcess100; }

	public void setExcess100(int pExcess100) { mExcess100 = pExcess100; }

	public int getExcess110() { return mExcess110; }

	public void setExcess110(int pExcess110) { mExcess110 = pExcess110; }

	public String getWeatherIcon() { return mWeatherIcon; }

	public void setWeatherIcon(String pWeatherIcon) { mWeatherIcon = pWeatherIcon; }

	public void setCarType(int pCarType) { mCarType = pCarType; }

	public @Utility.CarType int getCarType() { return mCarType; }

	public void setNight(boolean pNight) { mNight = pNight; }

	public boolean isNight() {
		return mNight;
	}
	
}
