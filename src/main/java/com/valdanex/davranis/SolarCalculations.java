package com.valdanex.davranis;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Position of the sun, used by GpsCalculator to tell day from night.
 */
public class SolarCalculations {

	/**
	 * Elevation of the sun above the horizon, in degrees, at the given place and moment
	 * (NOAA's simplified equations: declination and equation of time from the fractional year).
	 */
	public static double CalculateSunHeight(double latitude, double longitude, Calendar calendar) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(calendar.getTimeInMillis());

		double minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE) + utc.get(Calendar.SECOND) / 60.0;
		double year = 2 * Math.PI / 365 * (utc.get(Calendar.DAY_OF_YEAR) - 1 + (minutes / 60 - 12) / 24);

		double declination = 0.006918 - 0.399912 * Math.cos(year) + 0.070257 * Math.sin(year)
				- 0.006758 * Math.cos(2 * year) + 0.000907 * Math.sin(2 * year)
				- 0.002697 * Math.cos(3 * year) + 0.00148 * Math.sin(3 * year);
		double equationOfTime = 229.18 * (0.000075 + 0.001868 * Math.cos(year) - 0.032077 * Math.sin(year)
				- 0.014615 * Math.cos(2 * year) - 0.040849 * Math.sin(2 * year));

		double solarTime = minutes + equationOfTime + 4 * longitude;
		double hourAngle = Math.toRadians(solarTime / 4 - 180);
		double lat = Math.toRadians(latitude);

		double cosZenith = Math.sin(lat) * Math.sin(declination)
				+ Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle);
		return 90 - Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosZenith))));
	}
}
