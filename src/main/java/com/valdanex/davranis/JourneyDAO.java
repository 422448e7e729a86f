/*
 * Stores journey records in one SQLite table and computes totals over them for the rest of the
 * app. Writes go through addJourney and modifyJourney, which turn a JourneyData into ContentValues
 * keyed by the column constants. Reads either rebuild a JourneyData from a full row with
 * selectJourney(Cursor) or add up a few columns in Java loops. The database handle mDb comes from
 * DAOBase and every method uses it. Most row listings sort by id descending, so index 0 is the
 * newest journey and positions from getDates line up with selectJourney(int); getExcessPercent
 * instead runs oldest first.
 */
package com.valdanex.davranis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Each method that opens a cursor closes it before returning normally, so no cursor is kept
 * between calls.
 */
public class JourneyDAO extends DAOBase {
	
	// Constantes de nom de la table et des champs
	public static final String JOURNEY_TABLE_NAME = "Drived";
	/**
	 * selectJourney(Cursor) relies on the column order in JOURNEY_TABLE_CREATE: it reads column 0
	 * as this key and columns 1 to 22 in the order they are declared there. Adding or reordering a
	 * column therefore means updating those indices too.
	 */
	public static final String JOURNEY_KEY = "id";
	public static final String JOURNEY_STARTCITY = "start_city";
	public static final String JOURNEY_STOPCITY = "stop_city";
	public static final String JOURNEY_DATE = "date";
	public static final String JOURNEY_CIRCULATION = "circulation";
	public static final String JOURNEY_ROADTYPE = "road_type";
	public static final String JOURNEY_CITYPERCENT = "city_percent";
	public static final String JOURNEY_CITYSIDEPERCENT = "city_side_percent";
	public static final String JOURNEY_BIGROADPERCENT = "big_road_percent";
    public static final String JOURNEY_ELAPSED_TIME = "elapsed_time";
	public static final String JOURNEY_POINTS = "points";
	/**
	 * Kilometres driven per journey; the column name differs from the constant name. The two count
	 * queries select this column, but they only use the number of rows returned.
	 */
	public static final String JOURNEY_DROVE = "drived";
	public static final String JOURNEY_COMMENTSSTR = "comments";
	/**
	 * Stored as INTEGER 1 or 0: addJourney and modifyJourney map the boolean, and
	 * selectJourney(Cursor) reads any non-zero value back as true.
	 */
	public static final String JOURNEY_COMPLETEMODE = "complete_mode";
	public static final String JOURNEY_EXCESS100 = "excess_100";
	public static final String JOURNEY_EXCESS110 = "excess_110";
	public static final String JOURNEY_EXCESS30 = "excess_30";
	public static final String JOURNEY_EXCESS50 = "excess_50";
	public static final String JOURNEY_EXCESS70 = "excess_70";
	public static final String JOURNEY_EXCESS80 = "excess_80";
	public static final String JOURNEY_WEATHERICON = "meteo_icon";
	/**
	 * Uses the same 1/0 boolean encoding as complete_mode.
	 */
	public static final String JOURNEY_NIGHT = "night";
	/**
	 * Stored as INTEGER; getDroveByCarType only tells value 0 apart from every other value.
	 */
	public static final String JOURNEY_CARTYPE = "cartype";

	// Instruction SQL pour la création de la table des trajets
	public static final String JOURNEY_TABLE_CREATE =
			"CREATE TABLE " + JOURNEY_TABLE_NAME + " (" +
					JOURNEY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					JOURNEY_STARTCITY + " TEXT, " +
					JOURNEY_STOPCITY + " TEXT, " +
					JOURNEY_DATE + " TEXT, " +
					JOURNEY_CIRCULATION + " TEXT, " +
					JOURNEY_ROADTYPE + " TEXT, " +
                    JOURNEY_ELAPSED_TIME + " REAL, " +
					JOURNEY_POINTS + " REAL, " +
					JOURNEY_DROVE + " REAL, " +
					JOURNEY_COMMENTSSTR + " TEXT, " +
					JOURNEY_COMPLETEMODE + " INTEGER, " +
					JOURNEY_CITYPERCENT + " INTEGER, " +
					JOURNEY_CITYSIDEPERCENT + " INTEGER, " +
					JOURNEY_BIGROADPERCENT + " INTEGER, " +
					JOURNEY_EXCESS30 + " INTEGER, " +
					JOURNEY_EXCESS50 + " INTEGER, " +
					JOURNEY_EXCESS70 + " INTEGER, " +
					JOURNEY_EXCESS80 + " INTEGER, " +
					JOURNEY_EXCESS100 + " INTEGER, " +
					JOURNEY_EXCESS110 + " INTEGER, " +
					JOURNEY_WEATHERICON + " TEXT," +
					JOURNEY_CARTYPE + " INTEGER, " +
					JOURNEY_NIGHT + " INTEGER);";

	// Instruction SQL pour la suppression de la table
	public static final String JOURNEY_TABLE_DROP =
			"DROP TABLE IF EXISTS " + JOURNEY_TABLE_NAME + ";";

	// Constructeur
	public JourneyDAO(Context pContext) {
		// mDb, used throughout this class, is a field inherited from DAOBase, which receives the
		// context here.
		super(pContext);
	}
	
	// Méthode d'ajout d'un objet dans la base de données
	public long addJourney(JourneyData pJourneyData) {
		// Every column except the autoincrement key is filled, so the database assigns the id and
		// any id already set on pJourneyData is ignored.
		ContentValues values = new ContentValues();
		values.put(JOURNEY_STARTCITY, pJourneyData.getStartCity());
		values.put(JOURNEY_STOPCITY, pJourneyData.getStopCity());
		values.put(JOURNEY_DATE, pJourneyData.getDate());
		values.put(JOURNEY_CIRCULATION, pJourneyData.getCirculation());
		values.put(JOURNEY_ROADTYPE, pJourneyData.getRoadType());
        values.put(JOURNEY_ELAPSED_TIME, pJourneyData.getElapsedTime());
		values.put(JOURNEY_POINTS, pJourneyData.getPoints());
		values.put(JOURNEY_DROVE, pJourneyData.getDrove());
		values.put(JOURNEY_COMMENTSSTR, pJourneyData.getCommentsString());
		values.put(JOURNEY_COMPLETEMODE, pJourneyData.isCompleteMode() ? 1 : 0);
		values.put(JOURNEY_CITYPERCENT, pJourneyData.getCityPercent());
		values.put(JOURNEY_CITYSIDEPERCENT, pJourneyData.getCitySidePercent());
		values.put(JOURNEY_BIGROADPERCENT, pJourneyData.getBigRoadPercent());
		values.put(JOURNEY_EXCESS30, pJourneyData.getExcess30());
		values.put(JOURNEY_EXCESS50, pJourneyData.getExcess50());
		values.put(JOURNEY_EXCESS70, pJourneyData.getExcess70());
		values.put(JOURNEY_EXCESS80, pJourneyData.getExcess80());
		values.put(JOURNEY_EXCESS100, pJourneyData.getExcess100());
		values.put(JOURNEY_EXCESS110, pJourneyData.getExcess110());
		values.put(JOURNEY_WEATHERICON, pJourneyData.getWeatherIcon());
		values.put(JOURNEY_CARTYPE, pJourneyData.getCarType());
		values.put(JOURNEY_NIGHT, pJourneyData.isNight() ? 1 : 0);

		// Insertion de l'enregistrement dans la base
		mDb.insert(JOURNEY_TABLE_NAME, null, values);
		
		// Récupération de l'identifiant du dernier enregistrement
		StringBuffer strBuff = new StringBuffer();
	       // The new id is read back as the highest key in the table: the whole table is sorted by
	       // id descending, and column 0 of the first row is the id because select * returns
	       // columns in table order.
	       strBuff.append("select * from ").append(JOURNEY_TABLE_NAME)
			.append(" ORDER BY ").append(JOURNEY_KEY).append(" DESC");
		Cursor c = mDb.rawQuery(strBuff.toString(), null);

		c.moveToFirst();
		
		long lastId = c.getLong(0);
		c.close();

		// Passing this value to setId on the JourneyData lets a later modifyJourney target the
		// same row.
		return lastId;
	}

	// Méthode de suppression d'un objet de la base de données
	public void removeJourney(long pId) {
		StringBuffer strBuff = new StringBuffer();
		// Deletes by primary key with a bound argument; an id that matches no row deletes nothing.
		strBuff.append(JOURNEY_KEY).append(" = ?");
		mDb.delete(JOURNEY_TABLE_NAME, strBuff.toString(),
				new String[] { String.valueOf(pId) });
	}
	
	// Méthode de modification d'un objet dans la base de données
	public void modifyJourney(JourneyData pJourneyData) {
		// Writes the same column set as addJourney; a change to one of these column lists must be
		// made in the other and in selectJourney(Cursor) as well.
		ContentValues values = new ContentValues();
		values.put(JOURNEY_STARTCITY, pJourneyData.getStartCity());
		values.put(JOURNEY_STOPCITY, pJourneyData.getStopCity());
		values.put(JOURNEY_DATE, pJourneyData.getDate());
		values.put(JOURNEY_CIRCULATION, pJourneyData.getCirculation());
		values.put(JOURNEY_ROADTYPE, pJourneyData.getRoadType());
        values.put(JOURNEY_ELAPSED_TIME, pJourneyData.getElapsedTime());
		values.put(JOURNEY_POINTS, pJourneyData.getPoints());
		values.put(JOURNEY_DROVE, pJourneyData.getDrove());
		values.put(JOURNEY_COMMENTSSTR, pJourneyData.getCommentsString());
		values.put(JOURNEY_COMPLETEMODE, pJourneyData.isCompleteMode() ? 1 : 0);
		values.put(JOURNEY_CITYPERCENT, pJourneyData.getCityPercent());
		values.put(JOURNEY_CITYSIDEPERCENT, pJourneyData.getCitySidePercent());
		values.put(JOURNEY_BIGROADPERCENT, pJourneyData.getBigRoadPercent());
		values.put(JOURNEY_EXCESS30, pJourneyData.getExcess30());
		values.put(JOURNEY_EXCESS50, pJourneyData.getExcess50());
		values.put(JOURNEY_EXCESS70, pJourneyData.getExcess70());
		values.put(JOURNEY_EXCESS80, pJourneyData.getExcess80());
		values.put(JOURNEY_EXCESS100, pJourneyData.getExcess100());
		values.put(JOURNEY_EXCESS110, pJourneyData.getExcess110());
		values.put(JOURNEY_WEATHERICON, pJourneyData.getWeatherIcon());
		values.put(JOURNEY_CARTYPE, pJourneyData.getCarType());
		values.put(JOURNEY_NIGHT, pJourneyData.isNight() ? 1 : 0);
		
		// Mise à jour de l'objet dans la base
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(JOURNEY_KEY).append(" = ?");
		// The row is chosen by getId(), so the JourneyData must carry the database key, for
		// example one built by selectJourney or given the value addJourney returned. An id of 0
		// matches no row, because AUTOINCREMENT keys start at 1.
		mDb.update(JOURNEY_TABLE_NAME, values, strBuff.toString(),
				new String[] {String.valueOf(pJourneyData.getId())});
	}

	// Méthode qui retourne l'objet trouvé grâce au curseur fourni
	public JourneyData selectJourney(Cursor pCursor) {
		// The cursor must already be on a row from a select * on this table. The indices follow
		// the CREATE TABLE order, not the constructor's parameter order, which is why each value
		// is first read into a local.
		long id = pCursor.getLong(0);
		String startCity = pCursor.getString(1);
		String stopCity = pCursor.getString(2);
		String date = pCursor.getString(3);
		String circulation = pCursor.getString(4);
		String roadType = pCursor.getString(5);
        int elapsedTime = pCursor.getInt(6);
		int points = pCursor.getInt(7);
		double drove = pCursor.getDouble(8);
		String commentsStr = pCursor.getString(9);
		boolean completeMode = pCursor.getInt(10) != 0;
		int cityPercent = pCursor.getInt(11);
		int citySidePercent = pCursor.getInt(12);
		int bigRoadPercent = pCursor.getInt(13);
		int excess30 = pCursor.getInt(14);
		int excess50 = pCursor.getInt(15);
		int excess70 = pCursor.getInt(16);
		int excess80 = pCursor.getInt(17);
		int excess100 = pCursor.getInt(18);
		int excess110 = pCursor.getInt(19);
		String weatherIcon = pCursor.getString(20);
		int carType = pCursor.getInt(21);
		boolean isNight = pCursor.getInt(22) != 0;

		// The arguments are reordered here to fit the JourneyData constructor; for example,
		// completeMode, read from column 10, is passed second.
		JourneyData journeyData = new JourneyData(id, completeMode, startCity,
				stopCity, date, circulation, roadType, cityPercent, citySidePercent, bigRoadPercent,
				elapsedTime, points, drove, commentsStr, excess30, excess50, excess70, excess80,
				excess100, excess110, weatherIcon, carType, isNight);

		return journeyData;
	}
	
	/**
	 * position counts from the newest journey, so 0 is the highest id. A negative position, or one
	 * past the end, makes moveToPosition return false, and the method then returns null.
	 */
	public JourneyData selectJourney(int position) {
		JourneyData journeyData = null;
		
		StringBuffer strBuff = new StringBuffer();
	       strBuff.append("select * from ").append(JOURNEY_TABLE_NAME)
			.append(" ORDER BY ").append(JOURNEY_KEY).append(" DESC");
		Cursor c = mDb.rawQuery(strBuff.toString(), null);
		
		if(c.moveToPosition(position)) {
			journeyData = selectJourney(c);
		}
		c.close();

		return journeyData;
	}
	
	/**
	 * Returns the date text of every journey newest first, so index i matches selectJourney(i) and
	 * getAllJourney().get(i). An empty table gives an empty list because the loop runs zero times.
	 */
	public ArrayList<String> getDates() {
		ArrayList<String> datesArray = new ArrayList<String>();
		
		StringBuffer strBuff = new StringBuffer();
        strBuff.append("select ").append(JOURNEY_DATE).append(" from ")
               .append(JOURNEY_TABLE_NAME).append(" ORDER BY ")
               .append(JOURNEY_KEY).append(" DESC");
        
        Cursor cursor = mDb.rawQuery(strBuff.toString(), null);
        cursor.moveToFirst();
        
        for(int cpt = 0; cpt < cursor.getCount(); cpt++) {
        	datesArray.add(cursor.getString(0));
        	cursor.moveToNext();
        }
        cursor.close();
        
		return datesArray;
	}
	
	// Pourcentage de dépassement par trajet, rapporté au temps écoulé ; null si la vitesse n'est pas gérée
	public ArrayList<Integer> getExcessPercent(int pExcess) {
		ArrayList<Integer> percentArray = null;
		
		// Only these six limits have a matching column; any other value returns null rather than
		// an empty list.
		if(pExcess==30 || pExcess==50 || pExcess==70 
				|| pExcess==80 || pExcess==100 || pExcess==110) {
			percentArray = new ArrayList<Integer>();
			
			StringBuffer strBuff = null;
			Cursor cursor = null;
			
			// In every case column 0 is the elapsed time and column 1 is the chosen excess count,
			// oldest journey first; only those two columns are read below.
			switch(pExcess) {
			case 30:
				strBuff = new StringBuffer();
		        strBuff.append("select ").append(JOURNEY_ELAPSED_TIME).append(",")
		               .append(JOURNEY_EXCESS30).append(" from ").append(JOURNEY_TABLE_NAME)
		               .append(" ORDER BY ").append(JOURNEY_KEY).append(" ASC");
				
				cursor = mDb.rawQuery(strBuff.toString(), null);
				break;
				
			case 50:
				strBuff = new StringBuffer();
		        strBuff.append("select ").append(JOURNEY_ELAPSED_TIME).append(",")
		               .append(JOURNEY_EXCESS50).append(" from ").append(JOURNEY_TABLE_NAME)
		               .append(" ORDER BY ").append(JOURNEY_KEY).append(" ASC");
				
				cursor = mDb.rawQuery(strBuff.toString(), null);
				break;
				
			case 70:
				strBuff = new StringBuffer();
		        strBuff.append("select ").append(JOURNEY_ELAPSED_TIME).append(",")
		               .append(JOURNEY_EXCESS70).append(",").append(JOURNEY_ELAPSED_TIME)
		               .append(" from ").append(JOURNEY_TABLE_NAME)
		               .append(" ORDER BY ").append(JOURNEY_KEY).append(" ASC");
				
				cursor = mDb.rawQuery(strBuff.toString(), null);
				break;
				
			case 80:
				strBuff = new StringBuffer();
		        strBuff.append("select ").append(JOURNEY_ELAPSED_TIME).append(",")
		               .append(JOURNEY_EXCESS80).append(",").append(JOURNEY_ELAPSED_TIME)
		               .append(" from ").append(JOURNEY_TABLE_NAME)
		               .append(" ORDER BY ").append(JOURNEY_KEY).append(" ASC");
				
				cursor = mDb.rawQuery(strBuff.toString(), null);
				break;
				
			case 100:
				strBuff = new StringBuffer();
		        strBuff.append("select ").append(JOURNEY_ELAPSED_TIME).append(",")
		               .append(JOURNEY_EXCESS100).append(",").append(JOURNEY_ELAPSED_TIME)
		               .append(" from ").append(JOURNEY_TABLE_NAME)
		               .append(" ORDER BY ").append(JOURNEY_KEY).append(" ASC");
				
				cursor = mDb.rawQuery(strBuff.toString(), null);
				break;
				
			case 110:
				strBuff = new StringBuffer();
		        strBuff.append("select ").append(JOURNEY_ELAPSED_TIME).append(",")
		               .append(JOURNEY_EXCESS110).append(",").append(JOURNEY_ELAPSED_TIME)
		               .append(" from ").append(JOURNEY_TABLE_NAME)
		               .append(" ORDER BY ").append(JOURNEY_KEY).append(" ASC");
				
				cursor = mDb.rawQuery(strBuff.toString(), null);
				break;
			}
			
			cursor.moveToFirst();
			
			for(int cpt = 0; cpt < cursor.getCount(); cpt++) {
				// Gives the excess as a share of the elapsed time, truncated toward zero, and
				// getDouble makes the division floating-point. For example, excess 50 over elapsed
				// 200 gives 50*100/200.0 = 25.0, so 25.
				int percent = (int) ((cursor.getInt(1)*100 / cursor.getDouble(0)));
				percentArray.add(percent);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		return percentArray;
	}
	
	// Méthode qui retourne la liste de tous les objets de la base de données
	public ArrayList<JourneyData> getAllJourney() {
		ArrayList<JourneyData> list = new ArrayList<JourneyData>();

		StringBuffer strBuff = new StringBuffer();
	       strBuff.append("select * from ").append(JOURNEY_TABLE_NAME)
			.append(" ORDER BY ").append(JOURNEY_KEY).append(" DESC");
		Cursor c = mDb.rawQuery(strBuff.toString(), null);

		c.moveToFirst();
		// Walks every row newest first and rebuilds each one through selectJourney(Cursor), so the
		// list order matches getDates and selectJourney(int); with no rows the loop runs zero
		// times.
		for (int i = 0; i < c.getCount(); i++) {
			list.add(selectJourney(c));
			c.moveToNext();
		}
		c.close();

		return list;
	}
	
	// Fonction pour récuperer le nombre de trajet enregistrés dans la base
	public int getJourneyCount() {
		// Only the row count is used, so the selected column has no effect on the result.
		StringBuffer strBuff = new StringBuffer();
	       strBuff.append("select ").append(JOURNEY_DROVE).append(" from ")
			.append(JOURNEY_TABLE_NAME);
		Cursor cursor = mDb.rawQuery(strBuff.toString(), null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Counts journeys whose stored date text equals pDate exactly, passed as a bound argument; a
	 * date written in another format matches nothing.
	 */
	public int getJourneyCount(String pDate) {
		StringBuffer strBuff = new StringBuffer();
	       strBuff.append("select ").append(JOURNEY_DROVE).append(" from ")
			.append(JOURNEY_TABLE_NAME).append(" where ").append(JOURNEY_DATE)
			.append(" = ?");
		Cursor cursor = mDb.rawQuery(strBuff.toString(), new String[] {pDate});
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	// Fonction permettant de recuperer l'id du dernier trajet
	public long getLastId() {
		// Performs the same highest-key lookup as addJourney. After the newest rows are deleted,
		// the largest id still present may belong to an older journey.
		StringBuffer strBuff = new StringBuffer();
	       strBuff.append("select * from ").append(JOURNEY_TABLE_NAME)
			.append(" ORDER BY ").append(JOURNEY_KEY).append(" DESC");
		Cursor cursor = mDb.rawQuery(strBuff.toString(), null);
		cursor.moveToFirst();
		
		long lastId = cursor.getLong(0);
		cursor.close();
		return lastId;
	}
	
	// Fonction pour récuperer le nombre de kilomètre conduits au total
	public double getDrove() {
		StringBuffer strBuff = new StringBuffer();
	       strBuff.append("select ").append(JOURNEY_DROVE).append(" from ")
			.append(JOURNEY_TABLE_NAME);
		Cursor cursor = mDb.rawQuery(strBuff.toString(), null);
		
		cursor.moveToFirst();
		double droveValue = 0;
		
		// Adds up column 0 over all rows; an empty table gives 0.
		for(int cpt = 0; cpt < cursor.getCount(); cpt++) {
			droveValue += cursor.getDouble(0);
			cursor.moveToNext();
		}
		
		cursor.close();
		return droveValue;
	}
	
	// Fonction permettant de retourner 2 valeurs de kilométrage, la première correspond au type de
	// véhicule 0 et la deuxième aux autres types.
	public ArrayList<Double> getDroveByCarType() {
		ArrayList<Double> droveValues = new ArrayList<Double>();
		double manualValue = 0;
		double autoValue = 0;
		
		StringBuffer strBuff = new StringBuffer();
	       strBuff.append("select ").append(JOURNEY_DROVE).append(",").append(JOURNEY_CARTYPE)
       		.append(" from ")
			.append(JOURNEY_TABLE_NAME);
		Cursor cursor = mDb.rawQuery(strBuff.toString(), null);
		cursor.moveToFirst();
		
		// For example, rows (12.5 km, type 0), (30 km, type 2) and (7.5 km, type 0) give [20.0,
		// 30.0].
		for(int cpt = 0; cpt < cursor.getCount(); cpt++) {
			if(cursor.getInt(1) == 0) {
				manualValue += cursor.getDouble(0);
			}
			else {
				autoValue += cursor.getDouble(0);
			}
			
			cursor.moveToNext();
		}
		
		// The order of these two adds is what callers rely on: index 0 holds type 0 and index 1
		// holds every other type.
		droveValues.add(manualValue);
		droveValues.add(autoValue);
		cursor.close();
		
		return droveValues;
	}
	
	/**
	 * Splits the total mileage into city, city-side and big-road kilometres using each journey's
	 * stored percentages. It returns six ints: the three kilometre totals, followed by each one's
	 * share of all kilometres driven.
	 */
	public ArrayList<Integer> getSeparatedDrove() {
		ArrayList<Integer> separatedDrove = new ArrayList<Integer>();
		double cityValue = 0;
		double citySideValue = 0;
		double bigRoadValue = 0;
		double drove = 0;
		// dro holds the current row's mileage, so it is read once and used both for the running
		// total and for the three weighted shares.
		double dro = 0;
		
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("select ").append(JOURNEY_DROVE).append(",").append(JOURNEY_CITYPERCENT)
		   .append(",").append(JOURNEY_CITYSIDEPERCENT).append(",").append(JOURNEY_BIGROADPERCENT)
		   .append(" from ").append(JOURNEY_TABLE_NAME).append(" ORDER BY ").append(JOURNEY_KEY).append(" DESC");
		
		Cursor cursor = mDb.rawQuery(strBuff.toString(), null);
		cursor.moveToFirst();
		
		for(int cpt = 0; cpt < cursor.getCount(); cpt++) {
			dro = cursor.getDouble(0);
			drove += dro;
			
			// dro is a double, so this is floating-point arithmetic. Example: 10 km at 50/30/20
			// plus 20 km at 100/0/0 gives city 25, city-side 3, big road 2, and a total of 30.
			cityValue += (dro * cursor.getInt(1) / 100);
			citySideValue += (dro * cursor.getInt(2) / 100);
			bigRoadValue += (dro * cursor.getInt(3) / 100);
			
			cursor.moveToNext();
		}
		
		cursor.close();
		// The cast truncates, so 25.8 km becomes 25.
		separatedDrove.add((int) cityValue);
		separatedDrove.add((int) citySideValue);
		separatedDrove.add((int) bigRoadValue);
		
		// The shares are based on the summed mileage, so they weigh journeys by distance; with the
		// example above they come out as 83, 10 and 6. With no rows the total is 0, 0.0*100/0 is
		// NaN, and the cast gives 0.
		separatedDrove.add((int) (cityValue * 100 / drove));
		separatedDrove.add((int) (citySideValue * 100 / drove));
		separatedDrove.add((int) (bigRoadValue * 100 / drove));
		
		return separatedDrove;
	}

	/**
	 * Adds up elapsed_time over all rows into an int; an empty table gives 0.
	 */
	public int getAllElapsed() {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("select ").append(JOURNEY_ELAPSED_TIME)
				.append(" from ").append(JOURNEY_TABLE_NAME)
				.append(" ORDER BY ").append(JOURNEY_KEY).append(" DESC");

		Cursor cursor = mDb.rawQuery(strBuff.toString(), null);
		cursor.moveToFirst();

		int elapsed = 0;

		for(int cpt = 0; cpt < cursor.getCount(); cpt++) {
			elapsed += cursor.getInt(0);
			cursor.moveToNext();
		}

		cursor.close();

		return elapsed;
	}

}
