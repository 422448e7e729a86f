/*
 * Serves as the app's home screen, showing either the journey log or the friends list. onCreate
 * loads the stored User, applies the saved theme and toolbar colours, and clears the weekly points
 * once the week number has moved on. It then runs the startup guide on first use, or else sets up
 * the current event and perhaps the daily question. Each onResume reloads the User and recreates
 * the screen if the theme has changed. Otherwise it re-arms the meeting alarm, starts the online
 * backup and shows the chosen list. onPause unloads both lists, and the menu's switch item flips
 * mShowFriends and redraws.
 */
package com.valdanex.davranis;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * The start: the journey log or the friends list, and the controls to drive, add a friend and
 * open the settings.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * One HTTP client for the whole screen, handed to EventSetup, DailyQuestion and the background
	 * backup.
	 */
	private OkHttpClient mClient = null;
	private JourneyList mJourneyList = null;
	private FriendsList mFriendsList = null;
	/**
	 * Which of the two lists is shown; it is toggled only by the menu's switch item and read by
	 * showList, the layout listener and the menu titles.
	 */
	private boolean mShowFriends = false;
	/**
	 * True only between onResume and onPause, so the layout listener never loads journeys into a
	 * paused screen.
	 */
	private boolean mResumed = false;
	/**
	 * The theme this instance was built with, compared in onResume to detect a change made in the
	 * settings.
	 */
	private String mTheme = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		User.loadUser(this);
		// The theme has to be applied before super.onCreate and setContentView, or the views
		// inflate with the default theme.
		User.switchTheme(User.currentTheme);
		mTheme = User.currentTheme;
		setTheme(User.themeToApply());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		toolbar.setBackgroundColor(getResources().getColor(User.mainColor1));
		toolbar.setTitleTextColor(User.darkTheme ? Color.WHITE : Color.BLACK);

		mClient = new OkHttpClient();
		mJourneyList = (JourneyList) findViewById(R.id.main_journeylist);
		mFriendsList = (FriendsList) findViewById(R.id.main_friendslist);
		// JourneyList sizes its rows from its width, so it loads once it has been laid out.
		mJourneyList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Global layout fires on every layout pass, so loading is gated on being resumed,
				// on showing journeys and on a measured width.
				if (mResumed && !mShowFriends && mJourneyList.getWidth() > 0)
					mJourneyList.load();
			}
		});

		// A French calendar starts weeks on Monday and needs four days in the first week. For
		// example, lastDroveWeek 10 with today in week 11 and 40 points sets the points back to 0
		// and saves.
		Calendar today = Calendar.getInstance(Locale.FRANCE);
		if (User.lastDroveWeek != today.get(Calendar.WEEK_OF_YEAR) && User.weeklyPoints != 0) {
			User.weeklyPoints = 0;
			User.saveUser(this);
		}

		// The guide runs until the user finishes it; only afterwards are the event and the daily
		// question fetched.
		if (!User.startupComplete)
			new StartupGuide(this).start();
		else {
			new EventSetup(this, mClient);
			// The question is asked only if the user enabled it and the stored day of the year
			// differs from today's.
			if (User.dailyQuestion && User.lastAnsweredDay != today.get(Calendar.DAY_OF_YEAR))
				new DailyQuestion(this, mClient);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The settings may have changed the user
		User.loadUser(this);
		User.switchTheme(User.currentTheme);
		// recreate reruns onCreate with the new theme, so the rest of onResume is skipped for this
		// instance.
		if (!mTheme.equals(User.currentTheme)) {
			recreate();
			return;
		}
		// Rebuilds the menu so the points title reflects the reloaded User.
		supportInvalidateOptionsMenu();

		if (!User.nextMeeting.isEmpty())
			Utility.setupMeetingNotification(this, User.nextMeeting);
		if (User.startupComplete && User.saveDataOnline)
			saveOnline();

		// Set before showList, so a layout pass triggered by the visibility change may also load
		// the journeys.
		mResumed = true;
		showList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both lists are released while paused; onResume reloads whichever is shown.
		mResumed = false;
		mJourneyList.unload();
		mFriendsList.unload();
	}

	private void showList() {
		mJourneyList.setVisibility(mShowFriends ? View.GONE : View.VISIBLE);
		mFriendsList.setVisibility(mShowFriends ? View.VISIBLE : View.GONE);
		if (mShowFriends) {
			mJourneyList.unload();
			mFriendsList.unload();
			mFriendsList.load(false);
		} else {
			mFriendsList.unload();
			// Before the first layout the width is 0, and the global layout listener does the
			// loading instead.
			if (mJourneyList.getWidth() > 0)
				mJourneyList.load();
		}
	}

	private void saveOnline() {
		// User.drove is refreshed from the journey database on the main thread before the upload
		// starts.
		JourneyDAO journeyDao = new JourneyDAO(this);
		journeyDao.open();
		User.drove = journeyDao.getDrove();
		journeyDao.close();

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Any failure returns false and leaves hasBeenSavedOnline untouched, so the next
				// resume simply tries again.
				try {
					Utility.saveOnline(MainActivity.this, mClient);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				// Runs on the main thread once the upload has ended.
				if (saved) {
					User.hasBeenSavedOnline = true;
					User.saveUser(MainActivity.this);
				}
			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_toolbar, menu);
		// For example, 35 weekly points with an objective of 100 shows "35/100 pts".
		menu.findItem(R.id.main_points).setTitle(User.weeklyPoints + "/" + User.objectif + " pts");
		menu.findItem(R.id.main_switchlist).setTitle(mShowFriends ? R.string.str_title_journeys : R.string.str_title_friends);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.main_drive)
			startActivity(new Intent(this, DriveActivity.class));
		else if (item.getItemId() == R.id.main_settings)
			startActivity(new Intent(this, SettingsActivity.class));
		else if (item.getItemId() == R.id.main_switchlist) {
			// Flips the list, then redraws the menu so the switch item names the other list.
			mShowFriends = !mShowFriends;
			supportInvalidateOptionsMenu();
			showList();
		} else if (item.getItemId() == R.id.main_addfriend)
			askFriend();
		return super.onOptionsItemSelected(item);
	}

	private void askFriend() {
		final EditText editFriend = new EditText(this);
		editFriend.setHint(R.string.str_friends_addhint);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.str_title_addfriend);
		builder.setView(editFriend);
		builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only an empty entry is ignored; the text is passed on untrimmed.
				if (!editFriend.getText().toString().isEmpty())
					mFriendsList.addFriend(editFriend.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.str_btn_cancel, null);
		builder.show();
	}
}
