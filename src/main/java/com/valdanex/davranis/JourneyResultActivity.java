/*
 * Displays the outcome of one journey, scores it and stores it through JourneyDAO, with an edit
 * mode in which most fields can be changed. Values arrive as extras of the launching intent or as
 * saved state. loadData copies them into fields and views, then derives the speed-excess texts,
 * road type, points and distance label. onStart lays the screen out for the current orientation
 * and inserts a journey that has no id yet, and onStop writes changes back when the dirty flag is
 * set. Edits go through click listeners, and typed or picked input goes through one dialog whose
 * widget and kind are held in shared fields.
 */
package com.valdanex.davranis;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Journey state lives in the fields, but the city, date, circulation and road type values live
 * only in the texts of their views, which updateDataBase, shareDrive and onSaveInstanceState read
 * directly.
 */
public class JourneyResultActivity extends AppCompatActivity
{
	/**
	 * Request code for the comments screen; onActivityResult matches on it before reading the
	 * returned list.
	 */
	public static final int REQUEST_COMMENTS = 1;
	public static final int REQUEST_MANEUVERS = 2;

	/**
	 * Keys for intent extras and saved state: loadData reads each one, onSaveInstanceState writes
	 * the same set, and onStart puts KEY_ID back into the intent once the journey is stored.
	 */
	public static final String KEY_COMMENTS = "Key_DriveResult_Comments";
	public static final String KEY_POINTS = "Key_DriveResult_Points";
	public static final String KEY_DROVE = "Key_DriveResult_Drived";
	public static final String KEY_DATE = "Key_DriveResult_Date";
	public static final String KEY_ELAPSED = "Key_DriveResult_Elapsed";
	public static final String KEY_CIRCULATION = "Key_DriveResult_Circulation";
	public static final String KEY_ROADTYPE = "Key_DriveResult_RoadType";
	public static final String KEY_ID = "Key_DriveResult_Id";
	public static final String KEY_STARTCITY = "Key_DriveResult_StartCity";
	public static final String KEY_STOPCITY = "Key_DriveResult_StopCity";
	public static final String KEY_EDITMODE = "Key_DriveResult_EditMode";
	public static final String KEY_COMPLETEMODE = "Key_DriveResult_CompleteMode";
	public static final String KEY_CITYPERCENT = "Key_DriveResult_CityPercent";
	public static final String KEY_CITYSIDEPERCENT = "Key_DriveResult_CitySidePercent";
	public static final String KEY_BIGROADPERCENT = "Key_DriveResult_BigRoadPercent";
	public static final String KEY_WEATHERICON = "Key_MeteoIcon";
	public static final String KEY_NIGHT = "Key_Night";
	public static final String KEY_EXCESS30 = "Key_Excess_30";
	public static final String KEY_EXCESS50 = "Key_Excess_50";
	public static final String KEY_EXCESS70 = "Key_Excess_70";
	public static final String KEY_EXCESS80 = "Key_Excess_80";
	public static final String KEY_EXCESS100 = "Key_Excess_100";
	public static final String KEY_EXCESS110 = "Key_Excess_110";
	public static final String KEY_CARTYPE = "Key_CarType";
	
	/**
	 * Positions of items in the toolbar menu; getItem looks items up by these indices, so they
	 * have to follow the order of the menu resource.
	 */
	public final int INDEXOF_EDIT_ICON = 0;
	public final int INDEXOF_DAYNIGHT_ICON = 1;
	public final int INDEXOF_EDIT_TEXT = 2;

	/**
	 * Opened in onStart and closed in onStop; updateDataBase writes through it and relies on that
	 * connection being open.
	 */
	private JourneyDAO mJourneyDao = null;

	/**
	 * Row id of the stored journey, or -1 while it has not been inserted; updateDataBase chooses
	 * insert or update from it, and calculatePoints awards points only while it is negative.
	 */
	private long mId = -1;
	/**
	 * Dirty flag set by edits; onStop writes the journey back only while it is set and the
	 * distance is above 0.3 km.
	 */
	private boolean mNeedToUpdateDb = false;

	/**
	 * Comments handed to the comments screen and flattened with Utility.commentsToString when the
	 * journey is saved or shared.
	 */
	private ArrayList<String> mComments = null;
	
	private RelativeLayout mLayout = null;

	private Button mViewDrove = null;
	private HoursCounter mViewTime = null;
	private Button mViewRoadType = null;
	private Button mViewCirculation = null;
	private ImageButton mViewWeather = null;
	private Button mViewComments = null;
	private Button mViewManeuvers = null;
	private Button mViewDate = null;
	private TextView mViewStartCity = null;
	private ImageView mImgLocation = null;
	private TextView mViewStopCity = null;
	private Button mViewXP = null;
	private Button mViewExcessTime = null;
	private Button mViewCarType = null;
	
	private Toolbar mToolBar = null;
	private Menu mToolBarMenu = null;
	
	private int mPoints = 0;
	private double mDrove = 0;
	private boolean mEditMode = false;
	private boolean mCompleteMode = true;
	private int mCityPercent = 0;
	private int mCitySidePercent = 0;
	private int mBigRoadPercent = 0;
	/**
	 * Icon code passed with mNight to Utility.getWeatherDrawable; WeatherClickListener cycles it
	 * in edit mode.
	 */
	private String mWeatherIcon = "";
	private boolean mNight = false;
	/**
	 * Time spent above each speed threshold, in the same unit as mViewTime.elapsedTime, because
	 * each one is turned into a percentage of that value.
	 */
	private int mExcess30 = 0;
	private int mExcess50 = 0;
	private int mExcess70 = 0;
	private int mExcess80 = 0;
	private int mExcess100 = 0;
	private int mExcess110 = 0;
	
	/**
	 * Boxes that show the excess sentences: entry 0 is mViewExcessTime from the layout, and later
	 * entries are TextViews that setupExcessButtons adds to mLayout.
	 */
	private List<TextView> mExcessBtns = null;
	/**
	 * The first entry is a full sentence shown in mViewExcessTime; later entries are short
	 * threshold and percent labels for the extra boxes.
	 */
	private List<String> mExcessSentences = null;
	
	/**
	 * 0 is shown as manual and any other value as automatic; CarTypeClickListener toggles between
	 * 0 and 1.
	 */
	@Utility.CarType
	private int mCarType = 0;

	/**
	 * Widget and kind of the open input dialog, set by createGetterDialog and read by
	 * PositiveClickListener; opening another dialog replaces both.
	 */
	private View dWidget = null;
	private String dReturnType = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout uses it.
		setTheme(User.themeToApply());
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journeyresult);

		// Only constructed here; the connection is opened in onStart.
		mJourneyDao = new JourneyDAO(this);
		
		mId = -1;
		mNeedToUpdateDb = false;
		mComments = new ArrayList<String>();

		mLayout = (RelativeLayout) findViewById(R.id.driveresult_layout);
		mViewXP = (Button) findViewById(R.id.driveresult_btn_viewnote);
		mViewDrove = (Button) findViewById(R.id.driveresult_btn_viewdrove);
		mViewTime = (HoursCounter) findViewById(R.id.driveresult_btn_viewtime);
		mViewExcessTime = (Button) findViewById(R.id.driveresult_btn_viewexcesstime);
		mViewRoadType = (Button) findViewById(R.id.driveresult_btn_viewroadtype);
		mViewCirculation = (Button) findViewById(R.id.driveresult_btn_viewcirculation);
		mViewWeather = (ImageButton) findViewById(R.id.driveresult_btn_viewweather);
		mViewComments = (Button) findViewById(R.id.driveresult_btn_viewcomments);
		mViewDate = (Button) findViewById(R.id.driveresult_btn_viewdate);
		mViewStartCity = (TextView) findViewById(R.id.driveresult_startcity);
		mImgLocation = (ImageView) findViewById(R.id.driveresult_img_location);
		mViewStopCity = (TextView) findViewById(R.id.driveresult_stopcity);
		mViewCarType = (Button) findViewById(R.id.driveresult_btn_cartype);
		mViewManeuvers = (Button) findViewById(R.id.driveresult_btn_viewmaneuvers);

		mExcessBtns = new ArrayList<TextView>();

		mToolBar = (Toolbar) findViewById(R.id.driveresult_toolbar);
		setSupportActionBar(mToolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(User.mainColor1)));
		
		mExcessSentences = new ArrayList<String>();
		
		// loadData runs after every view has been found because it writes into them; when there
		// are no extras nothing is loaded, and the fields keep the defaults set above.
		setupListener();
		loadData();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// onStop cleared the sentences: they are made again before the boxes are laid out
		updateSpeedExcess();
		// setupUI assigns the view ids that the layout rules and the extra excess boxes depend on,
		// then builds the layout for the current orientation.
		setupUI();
		
		// The connection has to be open before updateDataBase, which is called just below and from
		// the dialogs.
		mJourneyDao.open();
		// A new journey outside edit mode is inserted right away. The new id is stored in the
		// intent, so a recreated activity reloads with a non-negative id and calculatePoints does
		// not award the same points again.
		if ((mId < 0) && !mEditMode)
		{
			mId = updateDataBase();
			getIntent().putExtra(KEY_ID, mId);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Changes are written back only when flagged, and this method never saves a journey of 0.3
		// km or less.
		if (mNeedToUpdateDb && (mDrove > 0.3))
			updateDataBase();

		// The connection is closed after the write above so that the write can still use it.
		mJourneyDao.close();
		
		// setupExcessButtons() appends to mExcessBtns and to the layout. Removing the extra boxes
		// and clearing both lists here keeps the next start from piling new views onto stale
		// entries.
		for(int i = 1; i < mExcessBtns.size(); i++)
			mLayout.removeView(mExcessBtns.get(i));
		mExcessBtns.clear();
		mExcessSentences.clear();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Model fields are saved together with the texts of the views that hold state directly,
		// because those texts are the only copy of that state.
		outState.putLong(KEY_ID, mId);
		outState.putString(KEY_STARTCITY, mViewStartCity.getText().toString());
		outState.putString(KEY_STOPCITY, mViewStopCity.getText().toString());
		outState.putString(KEY_DATE, mViewDate.getText().toString());
		outState.putString(KEY_CIRCULATION, mViewCirculation.getText().toString());
		outState.putString(KEY_ROADTYPE, mViewRoadType.getText().toString());
		outState.putInt(KEY_ELAPSED, mViewTime.elapsedTime);
		outState.putInt(KEY_POINTS, mPoints);
		outState.putDouble(KEY_DROVE, mDrove);
		outState.putStringArrayList(KEY_COMMENTS, mComments);
		outState.putBoolean(KEY_EDITMODE, mEditMode);
		outState.putBoolean(KEY_COMPLETEMODE, mCompleteMode);
		outState.putInt(KEY_CITYPERCENT, mCityPercent);
		outState.putInt(KEY_CITYSIDEPERCENT, mCitySidePercent);
		outState.putInt(KEY_BIGROADPERCENT, mBigRoadPercent);
		outState.putString(KEY_WEATHERICON, mWeatherIcon);
		outState.putBoolean(KEY_NIGHT, mNight);
		outState.putInt(KEY_EXCESS30, mExcess30);
		outState.putInt(KEY_EXCESS50, mExcess50);
		outState.putInt(KEY_EXCESS70, mExcess70);
		outState.putInt(KEY_EXCESS80, mExcess80);
		outState.putInt(KEY_EXCESS100, mExcess100);
		outState.putInt(KEY_EXCESS110, mExcess110);
		outState.putInt(KEY_CARTYPE, mCarType);
		// A journey that was never inserted is not marked for saving here; onRestoreInstanceState
		// sets the flag again when the state comes back.
		if (mId < 0)
			mNeedToUpdateDb = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// In the Android lifecycle this runs after onStart, so the saved values overwrite those
		// loaded from the intent. Setting the flag makes onStop save them.
		mNeedToUpdateDb = true;
		loadData(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the comments request is handled. Any result other than RESULT_OK shows a message
		// and keeps the current comments.
		if (requestCode == REQUEST_COMMENTS)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if(data.getExtras() != null)
				{
					// The flag is cleared first and set again only when the returned list is a
					// different object from the one held.
					mNeedToUpdateDb = false;
					ArrayList<String> newComments = data.getExtras().getStringArrayList(KEY_COMMENTS);
					if(newComments != mComments)
					{
						mComments = newComments;
						mNeedToUpdateDb = true;
					}
				}
			}
			else
				Utility.inform(getApplicationContext(), "Les nouveaux commentaires n'ont pas put être sauvegardés !", Toast.LENGTH_SHORT);
		}
	}

	private void loadData(Bundle instance)
	{
		// Every read has a default, so a partial bundle still loads; a missing KEY_ID gives -1,
		// which means the journey is not stored.
		mId = instance.getLong(KEY_ID, -1);
		mViewStartCity.setText(instance.getString(KEY_STARTCITY, "start city"));
		mViewStopCity.setText(instance.getString(KEY_STOPCITY, "stop city"));
		mViewDate.setText(instance.getString(KEY_DATE, "Unknow"));
		mViewCirculation.setText(instance.getString(KEY_CIRCULATION, getResources().getString(R.string.str_circulation_good)));
		mViewTime.setTime(instance.getInt(KEY_ELAPSED, 0));
		mPoints = instance.getInt(KEY_POINTS, 0);
		mDrove = instance.getDouble(KEY_DROVE);
		mComments = instance.getStringArrayList(KEY_COMMENTS);
		mEditMode = instance.getBoolean(KEY_EDITMODE, false);
		mCompleteMode = instance.getBoolean(KEY_COMPLETEMODE, true);
		mCityPercent = instance.getInt(KEY_CITYPERCENT, 0);
		mCitySidePercent = instance.getInt(KEY_CITYSIDEPERCENT, 0);
		mBigRoadPercent = instance.getInt(KEY_BIGROADPERCENT, 0);
		mWeatherIcon = instance.getString(KEY_WEATHERICON, "");
		mNight = instance.getBoolean(KEY_NIGHT, false);
		// The drawable depends on both the icon code and the night flag, so it is set after both
		// have been read.
		mViewWeather.setImageDrawable(Utility.getWeatherDrawable(this, mWeatherIcon, mNight));
		mExcess30 = instance.getInt(KEY_EXCESS30, 0);
		mExcess50 = instance.getInt(KEY_EXCESS50, 0);
		mExcess70 = instance.getInt(KEY_EXCESS70, 0);
		mExcess80 = instance.getInt(KEY_EXCESS80, 0);
		mExcess100 = instance.getInt(KEY_EXCESS100, 0);
		mExcess110 = instance.getInt(KEY_EXCESS110, 0);
		
		// Runs after the elapsed time has been set above, because every percentage divides by it.
		updateSpeedExcess();

		// Outside edit mode the drop-down arrows are removed from the editable buttons; the edit
		// toggle in the menu puts them back.
		if (!mEditMode)
		{
			mViewCirculation.setCompoundDrawables(null, null, null, null);
			mViewRoadType.setCompoundDrawables(null, null, null, null);
			mViewCarType.setCompoundDrawables(null, null, null, null);
		}

		mCarType = instance.getInt(KEY_CARTYPE, 0);
		// Any car type other than 0 is labelled automatic.
		mViewCarType.setText((mCarType == 0)?getResources().getString(R.string.str_cartype_manual) : getResources().getString(R.string.str_cartype_auto));

		// setRoadType writes a label computed from the percentages, and then a stored label
		// replaces it when one is present; the computed text is passed as the fallback to
		// getString.
		setRoadType();
		mViewRoadType.setText(instance.getString(KEY_ROADTYPE, mViewRoadType.getText().toString()));
		// calculatePoints comes after the date, distance, excess counts and mId are set, because
		// it reads all of them, and mId decides whether points are awarded.
		calculatePoints();
		updateDroveText();
	}

	private void loadData()
	{
		Intent intent = getIntent();

		// An intent without extras leaves every field at its default.
		if(intent.getExtras() != null)
			loadData(intent.getExtras());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.driveresult_toolbar, menu);
		mToolBarMenu = menu;
		// The icons and title follow state that loadData may already have changed, since the menu
		// can be built after onCreate.
		mToolBarMenu.getItem(INDEXOF_EDIT_ICON).setIcon(mEditMode?(R.drawable.ic_pencil):(R.drawable.ic_eye));
		mToolBarMenu.getItem(INDEXOF_DAYNIGHT_ICON).setIcon(mNight?(R.drawable.ic_moon):(R.drawable.ic_sun));
		mToolBarMenu.getItem(INDEXOF_EDIT_TEXT).setTitle(mEditMode?(getResources().getString(R.string.str_action_edit)):(getResources().getString(R.string.str_action_view)));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The icon and text items both toggle edit mode. The checks are separate ifs, so every
		// item still reaches the superclass call at the end.
		if (item.getItemId() == R.id.edit_icon || item.getItemId() == R.id.edit_text)
		{
			// Leaving edit mode swaps the icon and title and removes the drop-down arrows;
			// entering it adds the arrows back with their intrinsic bounds.
			if (mEditMode)
			{
				mToolBarMenu.getItem(INDEXOF_EDIT_ICON).setIcon(R.drawable.ic_eye);
				mToolBarMenu.getItem(INDEXOF_EDIT_TEXT).setTitle(getResources().getString(R.string.str_action_view));
				mEditMode = false;
				mViewCirculation.setCompoundDrawables(null, null, null, null);
				mViewRoadType.setCompoundDrawables(null, null, null, null);
				mViewCarType.setCompoundDrawables(null, null, null, null);
			}
			else
			{
				mToolBarMenu.getItem(INDEXOF_EDIT_ICON).setIcon(R.drawable.ic_pencil);
				mToolBarMenu.getItem(INDEXOF_EDIT_TEXT).setTitle(getResources().getString(R.string.str_action_edit));
				mEditMode = true;
				mViewCirculation.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_list_down), null);
				mViewRoadType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_list_down), null);
				mViewCarType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_list_down), null);
			}
		}

		// Day/night switches the background, the city text colours and the location image tint,
		// and marks the journey dirty because mNight is stored with it.
		if (item.getItemId() == R.id.action_daynight)
		{
			if (mNight)
			{
				getWindow().getDecorView().setBackgroundColor(Color.WHITE);
				mViewStartCity.setTextColor(Color.DKGRAY);
				mViewStopCity.setTextColor(Color.DKGRAY);
				mImgLocation.getDrawable().setColorFilter(Color.BLACK, Mode.SRC_IN);
				mNight = false;
				mToolBarMenu.getItem(INDEXOF_DAYNIGHT_ICON).setIcon(R.drawable.ic_sun);
			}

			else
			{
				getWindow().getDecorView().setBackgroundColor(Color.DKGRAY);
				mViewStartCity.setTextColor(Color.WHITE);
				mViewStopCity.setTextColor(Color.WHITE);
				mImgLocation.getDrawable().setColorFilter(Color.WHITE, Mode.SRC_IN);
				mNight = true;
				mToolBarMenu.getItem(INDEXOF_DAYNIGHT_ICON).setIcon(R.drawable.ic_moon);
			}

			mNeedToUpdateDb = true;
		}

		if (item.getItemId() == R.id.action_share)
			shareDrive();

		// The up arrow closes the screen, and onStop then saves any pending changes.
		if(item.getItemId() == android.R.id.home)
			finish();

		return super.onOptionsItemSelected(item);
	}

	private void setupExcessButtons()
	{
		// Screen metrics size the extra boxes relative to the display width.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		// Entry 0 reuses mViewExcessTime; each later sentence gets a new box chained to the right
		// of the previous one.
		for(int i = 0; i < mExcessSentences.size(); i++)
		{
			if(i == 0)
				mExcessBtns.add(mViewExcessTime);

			else
			{
				TextView temp = new TextView(this);
				// Ids start at 16, above the 1 to 14 that setupUI gives the fixed views, so the
				// RIGHT_OF rules resolve to the intended box.
				temp.setId(i + 15);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// For n sentences, each extra box takes one share of the width out of n+4. With 3
				// sentences on a 1080-pixel screen that is 1080/7 = 154 pixels; setupVerticalUi
				// gives mViewExcessTime 1080*5/7 = 771, so the row fills about the full width.
				param.width = (metric.widthPixels * 1) / (mExcessSentences.size() + 4);
				param.height = (metric.widthPixels * 1) / 5;
				param.setMargins(0, 16, 4, 16);
				// Top and bottom are aligned with mViewExcessTime so every extra box sits in its
				// row.
				param.addRule(RelativeLayout.ALIGN_BOTTOM, mViewExcessTime.getId());
				param.addRule(RelativeLayout.ALIGN_TOP, mViewExcessTime.getId());
				param.addRule(RelativeLayout.RIGHT_OF, (i == 1)?(mViewExcessTime.getId()):(mExcessBtns.get(i - 1).getId()));
				temp.setText(mExcessSentences.get(i));
				temp.setTextSize(10);
				temp.setTextColor((User.darkTheme?Color.WHITE:Color.BLACK));
				temp.setBackgroundResource(User.mainColor1);
				temp.setGravity(Gravity.CENTER);
				mLayout.addView(temp, param);
				mExcessBtns.add(temp);
				
				// The extra boxes reuse the first box's running animation so that they appear
				// together with it.
				if(mViewExcessTime.getAnimation() != null)
					temp.startAnimation(mViewExcessTime.getAnimation());
			}
		}
	}
	
	private void setupUI()
	{
		// Layout rules in both orientation methods refer to views by these ids, so the ids are
		// assigned before either method runs.
		mViewComments.setId(1);
		mViewManeuvers.setId(2);
		mViewXP.setId(3);
		mViewDrove.setId(4);
		mViewTime.setId(5);
		mViewExcessTime.setId(6);
		mViewRoadType.setId(7);
		mViewCirculation.setId(8);
		mViewWeather.setId(9);
		mViewDate.setId(10);
		mViewStartCity.setId(11);
		mImgLocation.setId(12);
		mViewStopCity.setId(13);
		mViewCarType.setId(14);
			
		// Portrait uses the stacked layout with extra excess boxes; any other orientation uses the
		// column layout with a single excess box.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)		
			setupVerticalUi();
		else
			setupHorizontalUi();
		
		// Icons are tinted white on the dark theme and black or dark grey otherwise, so that they
		// contrast with the background.
		if(User.darkTheme)
		{
			mViewDrove.getCompoundDrawables()[0].setColorFilter(Color.WHITE, Mode.SRC_IN);
			mViewTime.getCompoundDrawables()[0].setColorFilter(Color.WHITE, Mode.SRC_IN);
			
			getResources().getDrawable(R.drawable.ic_eye).setColorFilter(Color.WHITE, Mode.SRC_IN);
			getResources().getDrawable(R.drawable.ic_pencil).setColorFilter(Color.WHITE, Mode.SRC_IN);
			getResources().getDrawable(R.drawable.ic_list_down).setColorFilter(Color.WHITE, Mode.SRC_IN);
			getResources().getDrawable(R.drawable.ic_sun).setColorFilter(Color.WHITE, Mode.SRC_IN);
			getResources().getDrawable(R.drawable.ic_moon).setColorFilter(Color.WHITE, Mode.SRC_IN);
		}
		
		else
		{
			mViewDrove.getCompoundDrawables()[0].setColorFilter(Color.BLACK, Mode.SRC_IN);
			mViewTime.getCompoundDrawables()[0].setColorFilter(Color.BLACK, Mode.SRC_IN);
			
			getResources().getDrawable(R.drawable.ic_eye).setColorFilter(Color.BLACK, Mode.SRC_IN);
			getResources().getDrawable(R.drawable.ic_pencil).setColorFilter(Color.BLACK, Mode.SRC_IN);
			getResources().getDrawable(R.drawable.ic_list_down).setColorFilter(Color.DKGRAY, Mode.SRC_IN);
			getResources().getDrawable(R.drawable.ic_sun).setColorFilter(Color.BLACK, Mode.SRC_IN);
			getResources().getDrawable(R.drawable.ic_moon).setColorFilter(Color.BLACK, Mode.SRC_IN);
		}
		
		// Day or night colours are applied again here because the layout is rebuilt on every
		// start.
		if(mNight)
		{
			getWindow().getDecorView().setBackgroundColor(Color.DKGRAY);
			mViewStartCity.setTextColor(Color.WHITE);
			mViewStopCity.setTextColor(Color.WHITE);
			mImgLocation.getDrawable().setColorFilter(Color.WHITE, Mode.SRC_IN);
		}
		
		else
		{
			getWindow().getDecorView().setBackgroundColor(Color.WHITE);
			mViewStartCity.setTextColor(Color.DKGRAY);
			mViewStopCity.setTextColor(Color.DKGRAY);
			mImgLocation.getDrawable().setColorFilter(Color.BLACK, Mode.SRC_IN);
		}
		
		// The themed colours are multiplied into each button background, which keeps the
		// background's shape and shading.
		mViewDate.getBackground().setColorFilter(getResources().getColor(User.mainColor2), Mode.MULTIPLY);
		mViewWeather.getBackground().setColorFilter(getResources().getColor(User.mainColor3), Mode.MULTIPLY);
		mViewCirculation.getBackground().setColorFilter(getResources().getColor(User.mainColor1), Mode.MULTIPLY);
		mViewRoadType.getBackground().setColorFilter(getResources().getColor(User.mainColor2), Mode.MULTIPLY);
		mViewTime.getBackground().setColorFilter(getResources().getColor(User.mainColor1), Mode.MULTIPLY);
		mViewDrove.getBackground().setColorFilter(getResources().getColor(User.mainColor2), Mode.MULTIPLY);
		mViewExcessTime.getBackground().setColorFilter(getResources().getColor(User.mainColor3), Mode.MULTIPLY);
		mViewComments.getBackground().setColorFilter(getResources().getColor(User.mainColor1), Mode.MULTIPLY);
		mViewManeuvers.getBackground().setColorFilter(getResources().getColor(User.mainColor3), Mode.MULTIPLY);
		mViewCarType.getBackground().setColorFilter(getResources().getColor(User.mainColor1), Mode.MULTIPLY);
	}
	
	private void setupVerticalUi()
	{
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Integer division happens before the conversion to double, so each box is a whole number
		// of pixels: half the width and a tenth of the height.
		double boxWidth = (metric.widthPixels * 1) / 2;
		double boxHeight = (metric.heightPixels * 1) / 10;
		
		// Views are stacked from the bottom up: comments and maneuvers side by side at the bottom,
		// then XP, excess, and time with distance. Road type and circulation sit on the left, with
		// weather twice as tall on the right, then comes the date, with car type at the top and
		// the location image between car type and date.
		RelativeLayout.LayoutParams commentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		commentParam.width = (int) boxWidth;
		commentParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mViewComments.setLayoutParams(commentParam);
		
		RelativeLayout.LayoutParams maneuversParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		maneuversParam.width = (int) boxWidth;
		maneuversParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		maneuversParam.addRule(RelativeLayout.RIGHT_OF, mViewComments.getId());
		mViewManeuvers.setLayoutParams(maneuversParam);
		
		RelativeLayout.LayoutParams XPTextViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		XPTextViewParam.height = (int) boxHeight;
		XPTextViewParam.addRule(RelativeLayout.ABOVE, mViewComments.getId());
		mViewXP.setLayoutParams(XPTextViewParam);
		
		RelativeLayout.LayoutParams droveParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		droveParam.width = (int) boxWidth;
		droveParam.height = (int) boxHeight;
		droveParam.addRule(RelativeLayout.ABOVE, mViewExcessTime.getId());
		droveParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mViewDrove.setLayoutParams(droveParam);
		
		RelativeLayout.LayoutParams timeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		timeParam.width = (int) boxWidth;
		timeParam.height = (int) boxHeight;
		timeParam.addRule(RelativeLayout.ABOVE, mViewExcessTime.getId());
		timeParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mViewTime.setLayoutParams(timeParam);
		mViewTime.stopUpdate();
		
		RelativeLayout.LayoutParams excessTimeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// For n sentences the width is widthPixels times 5/(n+4), because n+4-(n-1) is 5; the
		// extra boxes take the remaining shares.
		excessTimeParam.width = (metric.widthPixels * (mExcessSentences.size() + 4 - (mExcessSentences.size() - 1))) / (mExcessSentences.size() + 4);
		excessTimeParam.height = (int) boxHeight;
		excessTimeParam.addRule(RelativeLayout.ABOVE, mViewXP.getId());
		mViewExcessTime.setLayoutParams(excessTimeParam);
		
		RelativeLayout.LayoutParams roadtypeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		roadtypeParam.width = (int) boxWidth;
		roadtypeParam.height = (int) boxHeight;
		roadtypeParam.addRule(RelativeLayout.ABOVE, mViewTime.getId());
		roadtypeParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mViewRoadType.setLayoutParams(roadtypeParam);
		
		RelativeLayout.LayoutParams circulationParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		circulationParam.width = (int) boxWidth;
		circulationParam.height = (int) boxHeight;
		circulationParam.addRule(RelativeLayout.ABOVE, mViewRoadType.getId());
		circulationParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mViewCirculation.setLayoutParams(circulationParam);
		
		RelativeLayout.LayoutParams weatherParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		weatherParam.width = (int) boxWidth;
		// Weather is two rows tall so that it spans the road type and circulation boxes beside it.
		weatherParam.height = (int) boxHeight * 2;
		weatherParam.addRule(RelativeLayout.ABOVE, mViewTime.getId());
		weatherParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mViewWeather.setLayoutParams(weatherParam);
		
		RelativeLayout.LayoutParams dateParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		dateParam.addRule(RelativeLayout.ABOVE, mViewWeather.getId());
		dateParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mViewDate.setLayoutParams(dateParam);
		
		RelativeLayout.LayoutParams cartypeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cartypeParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mViewCarType.setLayoutParams(cartypeParam);
		
		RelativeLayout.LayoutParams imgLocationParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		imgLocationParam.addRule(RelativeLayout.ABOVE, mViewDate.getId());
		imgLocationParam.addRule(RelativeLayout.BELOW, mViewCarType.getId());
		imgLocationParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The location image is a square half the screen width, centred between car type and date.
		imgLocationParam.width = (metric.widthPixels * 1) / 2;
		imgLocationParam.height = (metric.widthPixels * 1) / 2;
		mImgLocation.setLayoutParams(imgLocationParam);
		
		RelativeLayout.LayoutParams startCityParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The start city hangs at the top left of the image and the stop city at the bottom right.
		startCityParam.addRule(RelativeLayout.LEFT_OF, mImgLocation.getId());
		startCityParam.addRule(RelativeLayout.ALIGN_TOP, mImgLocation.getId());
		mViewStartCity.setLayoutParams(startCityParam);
		
		RelativeLayout.LayoutParams stopCityParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		stopCityParam.addRule(RelativeLayout.RIGHT_OF, mImgLocation.getId());
		stopCityParam.addRule(RelativeLayout.ALIGN_BOTTOM, mImgLocation.getId());
		mViewStopCity.setLayoutParams(stopCityParam);
		
		if(User.enableAnimations)
			playVAnimation();
		
		// Outside complete mode the XP and excess boxes are disabled and removed from the layout
		// with GONE.
		if(mCompleteMode == false)
		{
			mViewXP.setEnabled(false);
			mViewXP.setVisibility(View.GONE);

			mViewExcessTime.setEnabled(false);
			mViewExcessTime.setVisibility(View.GONE);
		}
		
		// Extra excess boxes are built only in portrait; in landscape ExcessTimeClickListener
		// cycles the sentences inside one box instead.
		setupExcessButtons();
	}
	
	private void setupHorizontalUi()
	{
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// A 25 dp allowance converted to pixels with the screen density and rounded up. With
		// density 2 it is 50 pixels, so on a screen 1080 pixels high each box is 540 - 50 = 490
		// pixels high.
		double toolBarHeight = Math.ceil(25 * getResources().getDisplayMetrics().density);
		// The left part of the screen is a grid of boxes one fifth of the width wide.
		double boxWidth = (metric.widthPixels * 1) / 5;
		double boxHeight = ((metric.heightPixels * 1) / 2) - toolBarHeight;
		
		// The right column (comments, maneuvers, date, cities, image, car type) fills the space to
		// the right of the distance box, from the top down to car type at the bottom.
		RelativeLayout.LayoutParams commentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		commentParam.addRule(RelativeLayout.RIGHT_OF, mViewDrove.getId());
		commentParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		commentParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mViewComments.setLayoutParams(commentParam);
		
		RelativeLayout.LayoutParams maneuversParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		maneuversParam.addRule(RelativeLayout.RIGHT_OF, mViewDrove.getId());
		maneuversParam.addRule(RelativeLayout.BELOW, mViewComments.getId());
		maneuversParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mViewManeuvers.setLayoutParams(maneuversParam);
		
		RelativeLayout.LayoutParams XPParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		XPParam.width = (int) boxWidth;
		XPParam.height = (int) boxHeight;
		XPParam.addRule(RelativeLayout.ABOVE, mViewDrove.getId());
		XPParam.addRule(RelativeLayout.RIGHT_OF, mViewTime.getId());
		mViewXP.setLayoutParams(XPParam);
		
		RelativeLayout.LayoutParams droveParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		droveParam.width = (int) boxWidth;
		droveParam.height = (int) boxHeight;
		// In complete mode the distance box sits to the right of the time box; otherwise it is
		// anchored to the weather box.
		droveParam.addRule(RelativeLayout.RIGHT_OF, mCompleteMode?(mViewTime.getId()):(mViewWeather.getId()));
		droveParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mViewDrove.setLayoutParams(droveParam);
		
		RelativeLayout.LayoutParams timeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		timeParam.width = (int) boxWidth;
		timeParam.height = (int) boxHeight;
		timeParam.addRule(RelativeLayout.ABOVE, mViewDrove.getId());
		timeParam.addRule(RelativeLayout.RIGHT_OF, mViewCirculation.getId());
		mViewTime.setLayoutParams(timeParam);
		mViewTime.stopUpdate();
		
		RelativeLayout.LayoutParams excessTimeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		excessTimeParam.width = (int) boxWidth;
		excessTimeParam.height = (int) boxHeight;
		excessTimeParam.addRule(RelativeLayout.RIGHT_OF, mViewWeather.getId());
		excessTimeParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mViewExcessTime.setLayoutParams(excessTimeParam);
				
		RelativeLayout.LayoutParams roadtypeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		roadtypeParam.width = (int) boxWidth;
		// Road type and circulation are half-height boxes stacked above weather, so together they
		// match one full box.
		roadtypeParam.height = (int) boxHeight / 2;
		roadtypeParam.addRule(RelativeLayout.ABOVE, mViewWeather.getId());
		roadtypeParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mViewRoadType.setLayoutParams(roadtypeParam);
				
		RelativeLayout.LayoutParams circulationTypeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		circulationTypeParam.width = (int) boxWidth;
		circulationTypeParam.height = (int) boxHeight / 2;
		circulationTypeParam.addRule(RelativeLayout.ABOVE, mViewRoadType.getId());
		circulationTypeParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mViewCirculation.setLayoutParams(circulationTypeParam);
		
		RelativeLayout.LayoutParams weatherParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		weatherParam.width = (int) boxWidth;
		weatherParam.height = (int) boxHeight;
		weatherParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		weatherParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mViewWeather.setLayoutParams(weatherParam);
		
		RelativeLayout.LayoutParams dateParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		dateParam.addRule(RelativeLayout.BELOW, mViewManeuvers.getId());
		dateParam.addRule(RelativeLayout.RIGHT_OF, mViewDrove.getId());
		dateParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mViewDate.setLayoutParams(dateParam);
		
		RelativeLayout.LayoutParams cartypeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cartypeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cartypeParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cartypeParam.addRule(RelativeLayout.RIGHT_OF, mViewDrove.getId());
		mViewCarType.setLayoutParams(cartypeParam);
		
		RelativeLayout.LayoutParams startCityParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		startCityParam.addRule(RelativeLayout.BELOW, mViewDate.getId());
		startCityParam.addRule(RelativeLayout.RIGHT_OF, mViewDrove.getId());
		mViewStartCity.setLayoutParams(startCityParam);
		// The start city is aligned left under the date and the stop city right above car type,
		// with the image stretched between them.
		mViewStartCity.setGravity(Gravity.LEFT);
		
		RelativeLayout.LayoutParams stopCityParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		stopCityParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		stopCityParam.addRule(RelativeLayout.ABOVE, mViewCarType.getId());
		stopCityParam.addRule(RelativeLayout.RIGHT_OF, mViewDrove.getId());
		mViewStopCity.setLayoutParams(stopCityParam);
		mViewStopCity.setGravity(Gravity.RIGHT);
		
		RelativeLayout.LayoutParams imgLocationParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		imgLocationParam.addRule(RelativeLayout.BELOW, mViewStartCity.getId());
		imgLocationParam.addRule(RelativeLayout.ABOVE, mViewStopCity.getId());
		imgLocationParam.addRule(RelativeLayout.RIGHT_OF, mViewDrove.getId());
		mImgLocation.setLayoutParams(imgLocationParam);
		
		if(User.enableAnimations)
			playHAnimation();
		
		if(mCompleteMode == false)
		{
			mViewXP.setEnabled(false);
			mViewXP.setVisibility(View.GONE);

			mViewExcessTime.setEnabled(false);
			mViewExcessTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each box starts with the user's animation at an offset 100 ms later than the previous step,
	 * going from top to bottom; some pairs in the same row share an offset.
	 */
	private void playVAnimation()
	{
		Animation carTypeAnim = AnimationUtils.loadAnimation(this, User.animationType);
		carTypeAnim.setDuration(User.animationDuration);
		carTypeAnim.setStartOffset(0);
		mViewCarType.startAnimation(carTypeAnim);
		
		Animation dateAnim = AnimationUtils.loadAnimation(this, User.animationType);
		dateAnim.setDuration(User.animationDuration);
		dateAnim.setStartOffset(100);
		mViewDate.startAnimation(dateAnim);
		
		Animation weatherAnim = AnimationUtils.loadAnimation(this, User.animationType);
		weatherAnim.setDuration(User.animationDuration);
		weatherAnim.setStartOffset(200);
		mViewWeather.startAnimation(weatherAnim);
		
		Animation circulationAnim = AnimationUtils.loadAnimation(this, User.animationType);
		circulationAnim.setDuration(User.animationDuration);
		circulationAnim.setStartOffset(200);
		mViewCirculation.startAnimation(circulationAnim);
		
		Animation roadTypeAnim = AnimationUtils.loadAnimation(this, User.animationType);
		roadTypeAnim.setDuration(User.animationDuration);
		roadTypeAnim.setStartOffset(300);
		mViewRoadType.startAnimation(roadTypeAnim);
		
		Animation timeAnim = AnimationUtils.loadAnimation(this, User.animationType);
		timeAnim.setDuration(User.animationDuration);
		timeAnim.setStartOffset(400);
		mViewTime.startAnimation(timeAnim);
		
		Animation droveAnim = AnimationUtils.loadAnimation(this, User.animationType);
		droveAnim.setDuration(User.animationDuration);
		droveAnim.setStartOffset(500);
		mViewDrove.startAnimation(droveAnim);
		
		Animation excessTimeAnim = AnimationUtils.loadAnimation(this, User.animationType);
		excessTimeAnim.setDuration(User.animationDuration);
		excessTimeAnim.setStartOffset(600);
		mViewExcessTime.startAnimation(excessTimeAnim);
		
		Animation XPAnim = AnimationUtils.loadAnimation(this, User.animationType);
		XPAnim.setDuration(User.animationDuration);
		XPAnim.setStartOffset(700);
		mViewXP.startAnimation(XPAnim);
		
		Animation commentsAnim = AnimationUtils.loadAnimation(this, User.animationType);
		commentsAnim.setDuration(User.animationDuration);
		commentsAnim.setStartOffset(800);
		mViewComments.startAnimation(commentsAnim);
		
		Animation maneuversAnim = AnimationUtils.loadAnimation(this, User.animationType);
		maneuversAnim.setDuration(User.animationDuration);
		maneuversAnim.setStartOffset(900);
		mViewManeuvers.startAnimation(maneuversAnim);
		
		// The cities and the image fade in once the last box, at offset 900, has run for
		// User.animationDuration.
		Animation startCityAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_0to1);
		startCityAnim.setDuration(User.animationDuration);
		startCityAnim.setStartOffset(900 + User.animationDuration);
		mViewStartCity.startAnimation(startCityAnim);
		
		Animation imgLocationAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_0to1);
		imgLocationAnim.setDuration(User.animationDuration);
		imgLocationAnim.setStartOffset(900 + User.animationDuration);
		mImgLocation.startAnimation(imgLocationAnim);
		
		Animation stopCityAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_0to1);
		stopCityAnim.setDuration(User.animationDuration);
		stopCityAnim.setStartOffset(900 + User.animationDuration);
		mViewStopCity.startAnimation(stopCityAnim);
	}
	
	private void playHAnimation()
	{
		// A top slide is replaced by a left slide for the landscape layout; any other animation
		// type is kept.
		int animationType = (User.animationType == R.anim.top_translate)?(R.anim.left_translate):(User.animationType);
		
		Animation dateAnim = AnimationUtils.loadAnimation(this, animationType);
		dateAnim.setDuration(User.animationDuration);
		dateAnim.setStartOffset(800);
		mViewDate.startAnimation(dateAnim);
		
		Animation weatherAnim = AnimationUtils.loadAnimation(this, animationType);
		weatherAnim.setDuration(User.animationDuration);
		weatherAnim.setStartOffset(0);
		mViewWeather.startAnimation(weatherAnim);
		
		Animation circulationAnim = AnimationUtils.loadAnimation(this, animationType);
		circulationAnim.setDuration(User.animationDuration);
		circulationAnim.setStartOffset(100);
		mViewCirculation.startAnimation(circulationAnim);
		
		Animation roadTypeAnim = AnimationUtils.loadAnimation(this, animationType);
		roadTypeAnim.setDuration(User.animationDuration);
		roadTypeAnim.setStartOffset(100);
		mViewRoadType.startAnimation(roadTypeAnim);
		
		Animation timeAnim = AnimationUtils.loadAnimation(this, animationType);
		timeAnim.setDuration(User.animationDuration);
		timeAnim.setStartOffset(200);
		mViewTime.startAnimation(timeAnim);
		
		Animation excessTimeAnim = AnimationUtils.loadAnimation(this, animationType);
		excessTimeAnim.setDuration(User.animationDuration);
		excessTimeAnim.setStartOffset(300);
		mViewExcessTime.startAnimation(excessTimeAnim);
		
		Animation XPAnim = AnimationUtils.loadAnimation(this, animationType);
		XPAnim.setDuration(User.animationDuration);
		XPAnim.setStartOffset(400);
		mViewXP.startAnimation(XPAnim);
		
		Animation droveAnim = AnimationUtils.loadAnimation(this, animationType);
		droveAnim.setDuration(User.animationDuration);
		droveAnim.setStartOffset(500);
		mViewDrove.startAnimation(droveAnim);
		
		Animation commentsAnim = AnimationUtils.loadAnimation(this, animationType);
		commentsAnim.setDuration(User.animationDuration);
		commentsAnim.setStartOffset(600);
		mViewComments.startAnimation(commentsAnim);
		
		Animation maneuversAnim = AnimationUtils.loadAnimation(this, animationType);
		maneuversAnim.setDuration(User.animationDuration);
		maneuversAnim.setStartOffset(700);
		mViewManeuvers.startAnimation(maneuversAnim);
		
		Animation carTypeAnim = AnimationUtils.loadAnimation(this, animationType);
		carTypeAnim.setDuration(User.animationDuration);
		carTypeAnim.setStartOffset(800);
		mViewCarType.startAnimation(carTypeAnim);
		
		// These fade in after the boxes that start at offset 800 have finished their animation.
		Animation startCityAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_0to1);
		startCityAnim.setDuration(User.animationDuration);
		startCityAnim.setStartOffset(800 + User.animationDuration);
		mViewStartCity.startAnimation(startCityAnim);
		
		Animation imgLocationAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_0to1);
		imgLocationAnim.setDuration(User.animationDuration);
		imgLocationAnim.setStartOffset(800 + User.animationDuration);
		mImgLocation.startAnimation(imgLocationAnim);
		
		Animation stopCityAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_0to1);
		stopCityAnim.setDuration(User.animationDuration);
		stopCityAnim.setStartOffset(800 + User.animationDuration);
		mViewStopCity.startAnimation(stopCityAnim);
	}
	
	/**
	 * Most listeners act only in edit mode; comments, maneuvers and the excess box respond at any
	 * time.
	 */
	private void setupListener()
	{
		mViewWeather.setOnClickListener(new WeatherClickListener());
		
		mViewRoadType.setOnClickListener(new RoadTypeClickListener());

		mViewCirculation.setOnClickListener(new CirculationClickListener());
		
		mViewCarType.setOnClickListener(new CarTypeClickListener());

		mViewComments.setOnClickListener(new CommentsClickListener());
		mViewManeuvers.setOnClickListener(new ManeuversClickListener());

		mViewStartCity.setOnClickListener(new StartCityClickListener());
		mViewStopCity.setOnClickListener(new StopCityClickListener());
				
		mViewDate.setOnClickListener(new DateClickListener());
		
		mViewDrove.setOnClickListener(new DroveClickListener());

		mViewExcessTime.setOnClickListener(new ExcessTimeClickListener());

		mViewTime.setOnClickListener(new TimeClickListener());
	}


	private void setRoadType()
	{
		// The largest of the three percentages picks the label, and ties go to city side first,
		// then big road. For city 40, city side 40 and big road 20 the label is city side, and all
		// zero also gives city side.
		if(Math.max(mCityPercent, Math.max(mCitySidePercent, mBigRoadPercent)) == mCitySidePercent)
			mViewRoadType.setText(getResources().getText(R.string.str_roadtype_cityside));
		
		else if(Math.max(mCityPercent, Math.max(mCitySidePercent, mBigRoadPercent)) == mBigRoadPercent)
			mViewRoadType.setText(getResources().getText(R.string.str_roadtype_bigroad));
		
		else
			mViewRoadType.setText(getResources().getText(R.string.str_roadtype_city));
		
		showRoadTypePercent();
	}
	
	private void showRoadTypePercent()
	{
		// A percentage is appended only when at least one of the three is above zero.
		boolean go = (mCityPercent > 0) || (mCitySidePercent > 0) || (mBigRoadPercent > 0);

		if (go)
		{
			// City side is tested before city. In the reverse order, a city-side label that
			// contains the city text would be given the city percentage.
			if (mViewRoadType.getText().toString().contains(getResources().getString(R.string.str_roadtype_cityside)))
				mViewRoadType.setText(getResources().getString(R.string.str_roadtype_cityside) + " (" + String.valueOf(mCitySidePercent) + "%)");
			else if (mViewRoadType.getText().toString().contains(getResources().getString(R.string.str_roadtype_city)))
				mViewRoadType.setText(getResources().getString(R.string.str_roadtype_city) + " (" + String.valueOf(mCityPercent) + "%)");
			else if (mViewRoadType.getText().toString().contains(getResources().getString(R.string.str_roadtype_bigroad)))
				mViewRoadType.setText(getResources().getString(R.string.str_roadtype_bigroad) + " (" + String.valueOf(mBigRoadPercent) + "%)");
		}
	}
	
	private void updateDroveText()
	{
		// The unit is km below 2 and kms from 2 upward.
		String unit = (mDrove >= 2)?("kms"):("km");
		String val = BigDecimal.valueOf(mDrove).toPlainString();
		// One digit after the point is kept by cutting, not by rounding: 12.37 becomes 12.3, and
		// 7.0 stays 7.0.
		String modifiedDrove = val.subSequence(0, val.indexOf('.') + 2).toString();
		mViewDrove.setText(modifiedDrove + ' ' + unit);
	}

	private void updateSpeedExcess()
	{
		// Nothing is rebuilt outside complete mode or when the elapsed time is zero, which also
		// avoids a division by zero; the list then keeps its last contents.
		if(mCompleteMode && (mViewTime.elapsedTime != 0))
		{
			mExcessSentences.clear();
			// Each threshold with any excess adds one entry, in rising order. With 3600 elapsed
			// and 540 above 50, the value is 540*100/3600 = 15 percent: a full sentence if nothing
			// was above 30, otherwise 50 on one line and 15% below it.
			if (mExcess30 > 0)
				mExcessSentences.add("Excès de vitesse au dessus de 30 km/h : " + String.valueOf((mExcess30 * 100) / mViewTime.elapsedTime) + "% du temps");
			if (mExcess50 > 0)
				mExcessSentences.add(mExcessSentences.isEmpty()?("Excès de vitesse au dessus de 50 km/h : " + String.valueOf((mExcess50 * 100) / mViewTime.elapsedTime) + "% du temps"):("50\n" + String.valueOf((mExcess50 * 100) / mViewTime.elapsedTime) + "%"));
			if (mExcess70 > 0)
				mExcessSentences.add(mExcessSentences.isEmpty()?("Excès de vitesse au dessus de 70 km/h : " + String.valueOf((mExcess70 * 100) / mViewTime.elapsedTime) + "% du temps"):("70\n" + String.valueOf((mExcess70 * 100) / mViewTime.elapsedTime) + "%"));
			if (mExcess80 > 0)
				mExcessSentences.add(mExcessSentences.isEmpty()?("Excès de vitesse au dessus de 80 km/h : " + String.valueOf((mExcess80 * 100) / mViewTime.elapsedTime) + "% du temps"):("80\n" + String.valueOf((mExcess80 * 100) / mViewTime.elapsedTime) + "%"));
			if (mExcess100 > 0)
				mExcessSentences.add(mExcessSentences.isEmpty()?("Excès de vitesse au dessus de 100 km/h : " + String.valueOf((mExcess100 * 100) / mViewTime.elapsedTime) + "% du temps"):("100\n" + String.valueOf((mExcess100 * 100) / mViewTime.elapsedTime) + "%"));
			if (mExcess110 > 0)
				mExcessSentences.add(mExcessSentences.isEmpty()?("Excès de vitesse au dessus de 110 km/h : " + String.valueOf((mExcess110 * 100) / mViewTime.elapsedTime) + "% du temps"):("110\n" + String.valueOf((mExcess110 * 100) / mViewTime.elapsedTime) + "%"));
		
			// The box shows the no-excess message when no threshold was passed, otherwise the
			// first sentence.
			if(mExcessSentences.isEmpty())
				mViewExcessTime.setText(getResources().getString(R.string.str_neverexcess));
		
			else
				mViewExcessTime.setText(mExcessSentences.get(0));
		}
	}

	private void calculatePoints()
	{
		// Same guard as updateSpeedExcess: without complete mode or elapsed time, the XP box is
		// left as it is.
		if(mCompleteMode && (mViewTime.elapsedTime != 0))
		{
			// Each threshold's share is cut to a whole percent before the sum, so shares of 15.9
			// and 4.9 add to 15 + 4 = 19.
			int totalExcess = (mExcess30 * 100) / mViewTime.elapsedTime + (mExcess50 * 100) / mViewTime.elapsedTime + (mExcess70 * 100) / mViewTime.elapsedTime
									+ (mExcess80 * 100) / mViewTime.elapsedTime + (mExcess100 * 100) / mViewTime.elapsedTime + (mExcess110 * 100) / mViewTime.elapsedTime;

			// Both dates are parsed with the dd/MM/yyyy pattern that the date dialog also writes.
			// If parsing fails, the calendar keeps the current time, so an unreadable journey date
			// counts as after the cutoff.
			SimpleDateFormat dateF = new SimpleDateFormat("dd/MM/yyyy");
			Calendar journeyDate = Calendar.getInstance(Locale.FRANCE);
			Calendar targetDate = Calendar.getInstance(Locale.FRANCE);
			Calendar today = Calendar.getInstance(Locale.FRANCE);
			
			try
			{
				targetDate.setTime(dateF.parse("25/10/2017"));
				journeyDate.setTime(dateF.parse(mViewDate.getText().toString()));
			}
			
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			// Journeys dated on or before the cutoff earn no points
			if(journeyDate.compareTo(targetDate) <= 0)
			{
				mViewXP.getBackground().setColorFilter(getResources().getColor(R.color.grey_500), Mode.MULTIPLY);
				mViewXP.setText(getResources().getString(R.string.str_journey_to_old));
				mViewXP.setTextColor(Color.BLACK);
			}
			else
			{
				// Points are computed and added to the user's totals only for a journey without an
				// id; a stored journey shows its loaded mPoints, so reopening it does not count it
				// twice.
				if(mId < 0)
				{
					// The malus is a quarter of the excess total and the bonus is the whole
					// kilometres: with 42.7 km and a totalExcess of 20, the bonus is 42 and the
					// malus 5.
					int malus = (totalExcess * 2) / 8;
					int bonus = (int) mDrove;
			
					// Event settings adjust the malus first and then the bonus; any action word
					// other than the four listed leaves the value unchanged.
					if(User.eventMalusAction.equals("remove"))
						malus -= User.eventMalusCoef;
			
					else if(User.eventMalusAction.equals("multiply"))
						malus *= User.eventMalusCoef;
			
					else if(User.eventMalusAction.equals("divide"))
						malus /= User.eventMalusCoef;
					
					else if(User.eventMalusAction.equals("add"))
						malus += User.eventMalusCoef;
			
					if(User.eventBonusAction.equals("remove"))
						bonus -= User.eventBonusCoef;
					
					else if(User.eventBonusAction.equals("multiply"))
						bonus *= User.eventBonusCoef;
					
					else if(User.eventBonusAction.equals("divide"))
						bonus /= User.eventBonusCoef;
					
					else if(User.eventBonusAction.equals("add"))
						bonus += User.eventBonusCoef;
			
					// A negative bonus counts as 0, a negative malus is not subtracted, and the
					// result cannot go below 0, so the example above gives 42 - 5 = 37 points.
					mPoints = (bonus < 0)?(0):(bonus);
					mPoints -= (malus < 0)?0:malus;
					mPoints = (mPoints < 0)?(0):(mPoints);
					User.totalPoints += mPoints;
					User.weeklyPoints += mPoints;
					// Week numbers come from a calendar built with the French locale, so its week
					// rules decide where a week starts.
					User.lastDroveWeek = today.get(Calendar.WEEK_OF_YEAR);
			
					// The weekly objective raises the series at most once per week, because
					// lastCompletedWeek is set to the current week when it is reached.
					if(User.lastCompletedWeek != today.get(Calendar.WEEK_OF_YEAR))
					{
						if(User.weeklyPoints >= User.objectif)
						{
							User.currentSerie++;
							User.lastCompletedWeek = today.get(Calendar.WEEK_OF_YEAR);
							Utility.MessageBox.SimpleInfoDialog(this, R.string.str_title_congratulation, R.string.str_objectif_reached);
						}
					}
			
					// The user's totals changed above, so they are saved right away.
					User.saveUser(this);
				}

				// The plural label is used from 2 points upward, so 0 and 1 both read point.
				String pts = (mPoints >= 2)?("points"):("point");
				mViewXP.setText("Cette conduite a rapportée " + String.valueOf(mPoints) + " " + pts + ".");
				
				// Colour bands: above 70 is red, 5 to 70 is yellow, and below 5 is green.
				if (totalExcess > 70)
					mViewXP.getBackground().setColorFilter(getResources().getColor(R.color.red_800), Mode.MULTIPLY);
				else if ((totalExcess >= 5) && (totalExcess <= 70))
					mViewXP.getBackground().setColorFilter(getResources().getColor(R.color.yellow_800), Mode.MULTIPLY);
				else
					mViewXP.getBackground().setColorFilter(getResources().getColor(R.color.green_500), Mode.MULTIPLY);
			}
		}
		
	}

	private long updateDataBase()
	{
		// Returns the new row id after an insert, or mId after an update; the caller decides
		// whether to keep it.
		long id = -1;
		
		String comments = Utility.commentsToString(mComments);
		// Texts are read from the views, so those views must already show the current values; the
		// comments list is flattened into one string.
		JourneyData data = new JourneyData(mId, mCompleteMode, mViewStartCity.getText().toString(), mViewStopCity.getText().toString(), mViewDate.getText().toString(),
				mViewCirculation.getText().toString(), mViewRoadType.getText().toString(), mCityPercent, mCitySidePercent, mBigRoadPercent, mViewTime.elapsedTime, mPoints,
				mDrove, comments, mExcess30, mExcess50, mExcess70, mExcess80, mExcess100, mExcess110, mWeatherIcon, mCarType, mNight);
		
		// A negative mId means the row does not exist yet, so addJourney supplies the id;
		// otherwise the existing row is modified under mId.
		if(mId < 0)
			id = mJourneyDao.addJourney(data);
		
		else
		{
			mJourneyDao.modifyJourney(data);
			id = mId;
		}
		
		return id;
	}
	
	private void shareDrive()
	{
		// Builds the same JourneyData that updateDataBase stores and turns it into HTML through
		// Utility.getShareHTML.
		String comments = Utility.commentsToString(mComments);
		String html =	Utility.getShareHTML
						(
							new JourneyData(mId, mCompleteMode, mViewStartCity.getText().toString(), mViewStopCity.getText().toString(), mViewDate.getText().toString(),
							mViewCirculation.getText().toString(), mViewRoadType.getText().toString(), mCityPercent, mCitySidePercent, mBigRoadPercent, mViewTime.elapsedTime, mPoints,
							mDrove, comments, mExcess30, mExcess50, mExcess70, mExcess80, mExcess100, mExcess110, mWeatherIcon, mCarType, mNight)
						);
	
		Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The HTML is converted with Html.fromHtml, and the result goes out as the text extra
        // through a chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
        sendIntent.setType("text/html");
        try
        {
            startActivity(Intent.createChooser(sendIntent,"Envoie de la conduite..."));
        }
        catch (ActivityNotFoundException ex)
        {
            // When no installed app can receive the share, a message is shown instead of starting
            // anything.
            Utility.inform(this, "Il n'y a pas d'application installée pour envoyer votre conduite'", -1);
            ex.printStackTrace();
        }
	}
	

	private void createGetterDialog(String title, String message, String type, View view)
	{
		// Convenience form without an icon.
		createGetterDialog(title, message, type, view, false, -1);
	}

	private void createGetterDialog(String title, String message, String type, View view, boolean useIcon, int iconId)
	{
		// Stored before the dialog is shown so that PositiveClickListener can cast dWidget
		// according to dReturnType when OK is pressed.
		dWidget = view;
		dReturnType = type;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(message);
		alert.setView(dWidget);
		if(useIcon)
			alert.setIcon(iconId);

		alert.setPositiveButton(getResources().getString(R.string.str_btn_ok), new PositiveClickListener());

		alert.setNegativeButton(getResources().getString(R.string.str_btn_cancel), new NegativeClickListener());

		alert.show();
	}


	class DateClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// The date can only be changed in edit mode; the picker opens on the date currently
			// shown.
			if(mEditMode)
			{
				DatePicker datePicker = new DatePicker(JourneyResultActivity.this);
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				Calendar cal = Calendar.getInstance(Locale.FRANCE);

				try
				{
					// If the text does not parse, cal keeps today's date and the picker opens on
					// today.
					cal.setTime(dateFormat.parse(mViewDate.getText().toString()));
				}

				catch (ParseException e)
				{
					e.printStackTrace();
				}

				// DatePicker months are zero-based like Calendar.MONTH, so the value passes
				// through unchanged.
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

				createGetterDialog("Date", "Date de la conduite", "Date", datePicker);
			}
		}
	}

	class DroveClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mEditMode)
			{
				EditText editText = new EditText(JourneyResultActivity.this);
				// Decimal input so that fractions of a kilometre can be typed; the current
				// distance is shown as the starting text.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				editText.setText(String.valueOf(mDrove));
				createGetterDialog("Kilométrage", "Distance parcourue (en kilometres)", "Drove", editText);
			}
		}
	}

	class TimeClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mEditMode)
			{
				// With 5430 seconds, hour is 1 and minute is (5430 - 3600)/60 = 30; leftover
				// seconds are dropped.
				int hour = mViewTime.elapsedTime / 3600;
				int minute = (mViewTime.elapsedTime - (hour * 3600)) / 60;
				LinearLayout temp = new LinearLayout(JourneyResultActivity.this);
				temp.setOrientation(LinearLayout.HORIZONTAL);
				TextView text = new TextView(JourneyResultActivity.this);
				text.setText("h");
				EditText editHours = new EditText(JourneyResultActivity.this);
				EditText editMinutes = new EditText(JourneyResultActivity.this);
				editHours.setInputType(InputType.TYPE_CLASS_NUMBER);
				editHours.setText(String.valueOf(hour));
				editMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
				editMinutes.setText(String.valueOf(minute));
				// The child order hours, label, minutes matters, because PositiveClickListener
				// reads the two fields at indices 0 and 2.
				temp.addView(editHours, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				temp.addView(text, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				temp.addView(editMinutes, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				createGetterDialog("Temps de conduite", "Durée de la conduite", "Time", temp);
			}
		}
	}

	class CommentsClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(JourneyResultActivity.this, CommentsActivity.class);
			
			// Comments go out under this key and come back in onActivityResult under KEY_COMMENTS.
			intent.putExtra("Key_Comments_Comments", mComments);
			startActivityForResult(intent, REQUEST_COMMENTS);
		}
	}
	
	class CarTypeClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mEditMode)
			{
				// Each tap in edit mode flips between the two car types and marks the journey
				// dirty.
				mNeedToUpdateDb = true;
				
				if(mCarType == 0)
				{
					mCarType = 1;
					mViewCarType.setText(getResources().getString(R.string.str_cartype_auto));
				}
				
				else
				{
					mCarType = 0;
					mViewCarType.setText(getResources().getString(R.string.str_cartype_manual));
				}
			}
		}
	}
	
	class CirculationClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mEditMode)
			{
				mNeedToUpdateDb = true;
			
				// Any text other than the good label becomes good, so the button always ends on
				// one of the two labels.
				if(mViewCirculation.getText().toString().equals(getResources().getString(R.string.str_circulation_good)))
					mViewCirculation.setText(getResources().getString(R.string.str_circulation_bad));
				
				else
					mViewCirculation.setText(getResources().getString(R.string.str_circulation_good));
			}
		}
	}

	class ExcessTimeClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Cycling happens only in landscape, where a single box shows all the sentences.
			if(!mExcessSentences.isEmpty() && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
			{
				// A text that is not in the list, such as the no-excess message, gives -1, so
				// index + 1 shows the first sentence; after the last sentence it wraps to the
				// first.
				int index = mExcessSentences.indexOf(mViewExcessTime.getText().toString());
				
				if(index == mExcessSentences.size() - 1)
					mViewExcessTime.setText(mExcessSentences.get(0));
				
				else
					mViewExcessTime.setText(mExcessSentences.get(index + 1));
			}
		}
	}

	class RoadTypeClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mEditMode)
			{
				mNeedToUpdateDb = true;
				String roadType = mViewRoadType.getText().toString();

				// Cycles city, city side, big road, then back to city; contains is used because
				// the text may carry a percentage suffix.
				if(roadType.contains(getResources().getString(R.string.str_roadtype_city)))
					mViewRoadType.setText(getResources().getString(R.string.str_roadtype_cityside));
		
				else if(roadType.contains(getResources().getString(R.string.str_roadtype_cityside)))
					mViewRoadType.setText(getResources().getString(R.string.str_roadtype_bigroad));
		
				else
					mViewRoadType.setText(getResources().getString(R.string.str_roadtype_city));

				// Appends the percentage that matches the newly chosen label.
				showRoadTypePercent();
			}
		}
	}

	class StartCityClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mEditMode)
			{
				EditText editText = new EditText(JourneyResultActivity.this);
				editText.setText(mViewStartCity.getText().toString());
				createGetterDialog("Ville de départ", "Modifier la ville de départ", "StartCity", editText);
			}
		}
	}

	class StopCityClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mEditMode)
			{
				EditText editText = new EditText(JourneyResultActivity.this);
				editText.setText(mViewStopCity.getText().toString());
				createGetterDialog("Ville d'arrivé", "Modifier la ville d'arrivé", "StopCity", editText);
			}
		}
	}

	class NegativeClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int id)
		{
			// Cancel closes the dialog and changes nothing.
			dialog.cancel();
		}
	}

	class PositiveClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// Any confirmed dialog marks the journey dirty, even when its input is then ignored.
			mNeedToUpdateDb = true;

			if (dReturnType.equals("Date"))
			{
				DatePicker dPicker = (DatePicker) dWidget;
				int day = dPicker.getDayOfMonth();
				int month = dPicker.getMonth();
				int year =  dPicker.getYear();

				Calendar c = Calendar.getInstance(Locale.FRANCE);
				// The date is formatted with the same pattern that calculatePoints and
				// DateClickListener parse.
				c.set(year, month, day);

				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

				String strDate = dateFormat.format(c.getTime());
				mViewDate.setText(strDate);
			}

			else if (dReturnType.equals("StartCity"))
			{
				EditText editText = (EditText) dWidget;

				// An empty field keeps the old city.
				if (!editText.getText().toString().isEmpty())
					mViewStartCity.setText(editText.getText().toString());
			}

			else if (dReturnType.equals("StopCity"))
			{
				EditText editText = (EditText) dWidget;

				if (!editText.getText().toString().isEmpty())
					mViewStopCity.setText(editText.getText().toString());
			}

			else if (dReturnType.equals("Drove"))
			{
				EditText editText = (EditText) dWidget;

				if (!editText.getText().toString().isEmpty())
				{
					// A text that is no number, such as a lone point, is ignored like an empty one
					try
					{
						mDrove = Double.parseDouble(editText.getText().toString());
					}
					catch (NumberFormatException e)
					{
						return;
					}
					updateDroveText();

					// A journey not yet stored is inserted before points are computed, so
					// calculatePoints sees a non-negative id and awards nothing here.
					if(mId < 0)
						mId = updateDataBase();
					
					calculatePoints();
				}
			}

			else if (dReturnType.equals("Time"))
			{
				LinearLayout temp = (LinearLayout) dWidget;
				int hours = 0, minutes = 0;
				EditText hoursText = (EditText) temp.getChildAt(0);
				EditText minutesText = (EditText) temp.getChildAt(2);

				// Both fields must be filled; otherwise the duration is kept, but the texts and
				// points are still recalculated.
				if (!hoursText.getText().toString().isEmpty() && !minutesText.getText().toString().isEmpty())
				{
					hours = Integer.parseInt(hoursText.getText().toString());
					minutes = Integer.parseInt(minutesText.getText().toString());
					// 1 hour 30 minutes gives (30 + 60) * 60 = 5400 seconds; a total of zero
					// returns without recalculating.
					int seconds = (minutes + hours * 60) * 60;
					
					if(seconds > 0)
						mViewTime.setTime(seconds);
					
					else
						return;
				}
				
				// The excess percentages and points both divide by the duration, so both are
				// rebuilt.
				updateSpeedExcess();

				calculatePoints();
			}

			else
				Utility.inform(JourneyResultActivity.this, "Erreur de mise à jour... S'il vous plaît, signalez le.", Toast.LENGTH_SHORT);
		}
	}

	class ManeuversClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Every tap only shows the unavailable message.
			Utility.inform(JourneyResultActivity.this, R.string.str_unavailable, Toast.LENGTH_SHORT);
		}
	}

	class WeatherClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mEditMode)
			{
				// In edit mode each tap moves to the next of nine codes in a fixed order and wraps
				// after the last; any code outside that list restarts at the first.
				if(mWeatherIcon.equals("01d"))
					mWeatherIcon = "02d";

				else if(mWeatherIcon.equals("02d"))
					mWeatherIcon = "03d";

				else if(mWeatherIcon.equals("03d"))
					mWeatherIcon = "04d";

				else if(mWeatherIcon.equals("04d"))
					mWeatherIcon = "09d";

				else if(mWeatherIcon.equals("09d"))
					mWeatherIcon = "10d";

				else if(mWeatherIcon.equals("10d"))
					mWeatherIcon = "11d";

				else if(mWeatherIcon.equals("11d"))
					mWeatherIcon = "13d";

				else if(mWeatherIcon.equals("13d"))
					mWeatherIcon = "50d";

				else if(mWeatherIcon.equals("50d"))
					mWeatherIcon = "01d";

				else
					mWeatherIcon = "01d";
			}
			
			// The icon is redrawn and the journey marked dirty on every tap, whether edit mode is
			// on or not.
			mViewWeather.setImageDrawable(Utility.getWeatherDrawable(JourneyResultActivity.this, mWeatherIcon, mNight));
			mNeedToUpdateDb = true;
		}
	}
}
