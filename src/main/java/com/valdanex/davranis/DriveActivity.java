/*
 * Runs the screen shown during a drive. It sizes and tints the tiles, and once fine location
 * permission is held it starts the foreground LocationService and receives its "LOCATIONGPS"
 * broadcasts, feeding distance, speed, cities and position into the GpsCalculator view. The stop
 * button, the back key and a stop extra in onNewIntent all lead to a confirmation dialog that ends
 * in finishDriving. finishDriving stops the service and the calculator and restores the ringer
 * mode read in onCreate. It then either opens the journey result screen with the collected figures
 * or, below 0.300 km, only returns to the main screen. The static currentlyDriving flag is true
 * from onCreate until the drive ends or permission is refused, and mPreviousRingerMode survives
 * re-creation through the saved instance state.
 */
package com.valdanex.davranis;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * DriveActivity Class
 * Manage the drive activity
 */
public class DriveActivity extends AppCompatActivity {

    /**
     * Boolean extra names read by onNewIntent. A true stop flag asks for confirmation, and a true
     * finish flag ends the drive without asking.
     */
    public static final String KEY_ACTION_STOP = "Key_Action_Stop";
    public static final String KEY_ACTION_FINISH = "Key_Action_Finish";
    /**
     * Bundle key under which mPreviousRingerMode survives re-creation; it is written in
     * onSaveInstanceState and read in onCreate.
     */
    private static final String KEY_PREVIOUS_RINGER_MODE = "Key_Previous_Ringer_Mode";
    public static final int LOCATION_PERMISSION = 1; // Request Code to request Location Permission

    //Field
    private GpsCalculator mDriven = null;
    private HoursCounter mTime = null;
    private Button mBtnCarType = null;
    private ImageView mImgLocation = null;
    private Button mBtnStop = null;
    private EditText mEditComment = null;
    private Button mBtnAddComment = null;
    private CommentsArea mComments = null;
    private Toolbar mToolBar = null;

    /**
     * Static, so it can be read without an instance. It is set true in onCreate and false in
     * finishDriving or when the location permission is refused.
     */
    public static boolean currentlyDriving = false;
    /**
     * Ringer mode to restore when the drive ends. It is only set when User.mutePhoneOnDriving is
     * true in onCreate.
     */
    private int mPreviousRingerMode = 0;
    public static final int notificationID = 2;

    /**
     * Copies each location broadcast into mDriven and then redraws it. Missing keys fall back to
     * 0, to "Unknown", or for the coordinates to Bundle's default of 0.0. updateText runs even for
     * an intent without extras, so the display is refreshed either way.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Location loc;
            if (extras != null) {
                mDriven.setTotalDist(extras.getDouble("totaldistance", 0));
                mDriven.setSpeed(extras.getInt("speed", 0));
                mDriven.setStartCity(extras.getString("start_city", "Unknown"));
                mDriven.setCurrentCity(extras.getString("stop_city", "Unknown"));
                // The fresh Location carries only latitude and longitude; its other fields keep
                // their defaults.
                loc = new Location("");
                loc.setLatitude(extras.getDouble("location_latitude"));
                loc.setLongitude(extras.getDouble("location_longitude"));
                mDriven.setCurrentLoc(loc);
            }
            mDriven.updateText();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case LOCATION_PERMISSION:
                // An empty result array means the request was interrupted, and it is handled like
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same start order as the granted branch in onCreate: start the calculator,
                    // then the foreground service, then listen for its broadcasts. Keep the two
                    // branches in step when changing either.
                    mDriven.run();
                    Intent intent = new Intent(this, LocationService.class);
                    intent.setAction(LocationService.STARTFOREGROUND_ACTION);
                    startService(intent);
                    IntentFilter bdcstFilter = new IntentFilter("LOCATIONGPS");
                    registerReceiver(receiver, bdcstFilter);
                } else {
                    // Without location the drive can't be tracked, so the flag is cleared and the
                    // user goes back to the main screen.
                    currentlyDriving = false;
                    Intent i = new Intent(this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        // Init theme
        setTheme(User.themeToApply());

        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);

        // Raised before the permission check, so it is already true while the permission dialog is
        // open.
        currentlyDriving = true;

        // We init variables from the GUI of the application (every element we have to use)
        mDriven = (GpsCalculator)findViewById(R.id.drive_btn_viewdrove);
        mTime = (HoursCounter)findViewById(R.id.drive_btn_viewtime);
        mBtnCarType = (Button)findViewById(R.id.drive_btn_cartype);
        mImgLocation = (ImageView)findViewById(R.id.drive_img_location);
        mBtnStop = (Button)findViewById(R.id.drive_btn_stopdriving);
        mEditComment = (EditText)findViewById(R.id.drive_edittext_addcomment);
        mBtnAddComment = (Button)findViewById(R.id.drive_btn_addcomment);
        mComments = (CommentsArea)findViewById(R.id.drive_commentsarea);
        mToolBar = (Toolbar)findViewById(R.id.drive_toolbar);

        // The toolbar becomes the action bar, so getSupportActionBar below returns it.
        setSupportActionBar(mToolBar);

        ActionBar actionBar = getSupportActionBar();
        // User.mainColor1 is a color resource id, resolved here to a color value.
        int color = getResources().getColor(User.mainColor1);
        actionBar.setBackgroundDrawable(new ColorDrawable(color));

        // Set the main activity to the "mDriven" object - Needed to launch it !
        mDriven.init(this);

        // Setup the UI and its elements
        setupUI();

        // Setup the listeners on the needed elements
        setupListener();

        // Get location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which either starts tracking or
            // leaves the screen.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
        } else {
            // Launch gps
            mDriven.run();
            Intent intent = new Intent(this, LocationService.class);
            intent.setAction(LocationService.STARTFOREGROUND_ACTION);
            startService(intent);
            IntentFilter bdcstFilter = new IntentFilter("LOCATIONGPS");
            registerReceiver(receiver, bdcstFilter);
        }

        // Shown until the user presses the button once. The flag is then stored through
        // User.saveUser, so later drives skip this dialog.
        if (!User.hasWarnMutedPhone) {
            // We have to say to the driver "LISTEN YOU PHONE IS MUTED SO BE CAREFUL !!"
            final AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.str_title_phoneismute);
            b.setMessage(R.string.str_phoneismute);
            b.setPositiveButton(getResources().getString(R.string.str_btn_understand), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    User.hasWarnMutedPhone = true;
                    User.saveUser(DriveActivity.this);
                }
            });
            b.show();
        }

        // Shown a random advice for safety
        showRandomAdvice();

        // finishDriving restores mPreviousRingerMode only under this same setting, so both ends of
        // the drive follow the same check.
        if (User.mutePhoneOnDriving) {
            final AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The current mode is read before the phone is silenced, so that restoring it later
            // returns the user's own setting. A re-created screen keeps the one read first.
            mPreviousRingerMode = savedInstanceState == null ? manager.getRingerMode()
                    : savedInstanceState.getInt(KEY_PREVIOUS_RINGER_MODE);
            manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the mode read before muting. After re-creation the phone is already silent, so
        // reading it again would return the silent mode.
        outState.putInt(KEY_PREVIOUS_RINGER_MODE, mPreviousRingerMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A re-created screen has its own receiver and ticks
        mDriven.stopUpdate();
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // never registered: the location permission was not granted
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears the stop notification and resets mDriven's flag to match.
        manager.cancel(GpsCalculator.notificationID);
        mDriven.notificationIsDisplayed = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the figures each time the screen becomes visible again.
        mDriven.updateText();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The stop flag is checked first, so an intent carrying both flags only opens the
        // confirmation dialog.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.getBoolean(KEY_ACTION_STOP, false))
                requestSureToStopDriving();
            else if (extras.getBoolean(KEY_ACTION_FINISH, false))
                finishDriving();
        }
    }

    /**
     * Function to setup every element in the user interface
     * To match with what the user has done in preferences
     * Just adapt element's size and their colors, then make user's it "pop" on the screen
     */
    private void setupUI() {

        // To get the screen's size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Sizes come from the screen width in pixels. At 1080 px the three tiles are 360 px
        // squares and the location image is a 540 px square. The int casts drop fractions, so 1000
        // px gives 333 px tiles.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        double smallSquare = (double) width * 1 / 3;
        double largeSquare = (double) width * 1 / 2;

        mDriven.getLayoutParams().width = (int) smallSquare;
        mDriven.getLayoutParams().height = (int) smallSquare;
        // MULTIPLY tints the existing background with the user's color instead of replacing it, so
        // its shape is kept.
        mDriven.getBackground().setColorFilter(getResources().
                        getColor(User.mainColor2), PorterDuff.Mode.MULTIPLY);
        mDriven.setTextColor(User.darkTheme ? Color.WHITE :  Color.BLACK);

        mTime.getLayoutParams().width = (int) smallSquare;
        mTime.getLayoutParams().height = (int) smallSquare;
        mTime.getBackground().setColorFilter(getResources().
                getColor(User.mainColor1), PorterDuff.Mode.MULTIPLY);
        mTime.setTextColor(User.darkTheme ? Color.WHITE :  Color.BLACK);

        mBtnCarType.getLayoutParams().width = (int) smallSquare;
        mBtnCarType.getLayoutParams().height = (int) smallSquare;
        mBtnCarType.getBackground().setColorFilter(getResources().
                getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);
        mBtnCarType.setTextColor(User.darkTheme ? Color.WHITE :  Color.BLACK);

        mImgLocation.getLayoutParams().width = (int) largeSquare;
        mImgLocation.getLayoutParams().height = (int) largeSquare;

        mBtnStop.getBackground().setColorFilter(getResources().
                                        getColor(User.mainColor2), PorterDuff.Mode.MULTIPLY);
        mBtnStop.setTextColor(User.darkTheme ? Color.WHITE :  Color.BLACK);
        mBtnAddComment.getBackground().setColorFilter(getResources().
                getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);
        mBtnAddComment.setTextColor(User.darkTheme ? Color.WHITE :  Color.BLACK);
        mEditComment.setTextColor(Color.DKGRAY);
        mEditComment.setHintTextColor(Color.LTGRAY);

        mComments.setInverted(true);

        // Check if user wants to use animation
        if (User.enableAnimations) {
            playAnimation();
        }

        if (User.darkTheme) {
            // Index 1 of getCompoundDrawables is the top drawable (the order is left, top, right,
            // bottom). SRC_IN recolors it to match the text color.
            mDriven.getCompoundDrawables()[1].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            mTime.getCompoundDrawables()[1].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else {
            mDriven.getCompoundDrawables()[1].setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            mTime.getCompoundDrawables()[1].setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * We play the animation with every element given by UI
     */
    private void playAnimation() {
        // A separate Animation is loaded for each view because the start offset belongs to the
        // instance. The offsets rise by 100 ms per view, so the elements appear one after another.
        Animation animation = AnimationUtils.loadAnimation(this, User.animationType);
        animation.setDuration(User.animationDuration);
        animation.setStartOffset(0);
        mDriven.startAnimation(animation);
        animation = AnimationUtils.loadAnimation(this, User.animationType);
        animation.setDuration(User.animationDuration);
        animation.setStartOffset(100);
        mTime.startAnimation(animation);
        animation = AnimationUtils.loadAnimation(this, User.animationType);
        animation.setDuration(User.animationDuration);
        animation.setStartOffset(200);
        mBtnCarType.startAnimation(animation);
        animation = AnimationUtils.loadAnimation(this, User.animationType);
        animation.setDuration(User.animationDuration);
        animation.setStartOffset(300);
        mBtnStop.startAnimation(animation);
        animation = AnimationUtils.loadAnimation(this, User.animationType);
        animation.setDuration(User.animationDuration);
        animation.setStartOffset(400);
        mEditComment.startAnimation(animation);
        animation = AnimationUtils.loadAnimation(this, User.animationType);
        animation.setDuration(User.animationDuration);
        animation.setStartOffset(500);
        mBtnAddComment.startAnimation(animation);

        // For the location, we can set a fade in Animation !
        final Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha_0to1);
        alpha.setDuration(User.animationDuration);
        // The fade starts once the last staggered animation ends. With a duration of 400 ms, the
        // comment button runs from 500 to 900 ms and the image starts fading at 900 ms.
        alpha.setStartOffset(500 + User.animationDuration);
        mImgLocation.startAnimation(alpha);

    }

    /**
     * We setup the listener to every element on the user interface
     */
    private void setupListener() {
        mBtnStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestSureToStopDriving();
            }
        });

        mBtnCarType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button text is the only record of the car type; finishDriving compares it
                // with the manual string to choose the value it sends.
                if (mBtnCarType.getText().toString().equals(getResources().getString(R.string.str_btn_cartypemanual))) {
                    mBtnCarType.setText(getResources().getString(R.string.str_btn_cartypeauto));
                } else {
                    mBtnCarType.setText(getResources().getString(R.string.str_btn_cartypemanual));
                }
            }
        });

        mBtnAddComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an empty field is ignored; text made only of spaces is still added as a
                // comment.
                if (!mEditComment.getText().toString().isEmpty()) {
                    mComments.addComment(mEditComment.getText().toString());
                    mEditComment.setText("");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it goes through the same confirmation as the stop button.
        requestSureToStopDriving();
    }
    /**
     * Save Journey and quit the activity
     */
    public void finishDriving() {
        currentlyDriving = false;
        // getDist() divided by 1000 is compared with 0.300: a value of 300 gives 0.3 and the
        // journey is saved, while 299 gives 0.299 and it is dropped. requestSureToStopDriving uses
        // the same test to pick its message.
        if ((mDriven.getDist() / 1000) >= 0.300) {
            // The stop action reaches the running service through startService, the same path that
            // started it.
            Intent intent = new Intent(this, LocationService.class);
            intent.setAction(LocationService.STOPFOREGROUND_ACTION);
            startService(intent);
            Intent in = new Intent(this, JourneyResultActivity.class);
            Intent i = new Intent(this, MainActivity.class);
            // Formats the current time as day/month/year with zero-padded day and month.
            Calendar c = Calendar.getInstance(Locale.FRANCE);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String todayDate = sdf.format(c.getTime());
            // Each figure goes to JourneyResultActivity under a fixed key, and that screen must
            // read the same names. The distance is sent divided by 1000, the same figure the
            // threshold tests.
            in.putExtra("Key_DriveResult_StartCity", mDriven.getStartCity());
            in.putExtra("Key_DriveResult_StopCity", mDriven.getCurrentCity());
            in.putExtra("Key_DriveResult_Date", todayDate);
            in.putExtra("Key_DriveResult_CityPercent", mDriven.getCityPercent());
            in.putExtra("Key_DriveResult_CitySidePercent", mDriven.getCitySidePercent());
            in.putExtra("Key_DriveResult_BigRoadPercent", mDriven.getBigRoadPercent());
            in.putExtra("Key_DriveResult_Comments", mComments.getStringComments());
            in.putExtra("Key_DriveResult_Drived", mDriven.getDist() / 1000);
            in.putExtra("Key_DriveResult_Elapsed", mTime.elapsedTime);
            in.putExtra("Key_MeteoIcon", mDriven.getWeatherIcon());
            in.putExtra("Key_Night", mDriven.getNight());
            in.putExtra("Key_DriveResult_CompleteMode", mDriven.getCompleteMode());
            in.putExtra("Key_Excess_30", mDriven.getExcessTime30());
            in.putExtra("Key_Excess_50", mDriven.getExcessTime50());
            in.putExtra("Key_Excess_70", mDriven.getExcessTime70());
            in.putExtra("Key_Excess_80", mDriven.getExcessTime80());
            in.putExtra("Key_Excess_100", mDriven.getExcessTime100());
            in.putExtra("Key_Excess_110", mDriven.getExcessTime110());

            // 1 unless the button still shows the manual text, so any other label counts as the
            // second type.
            int carType = (!mBtnCarType.getText().toString().equals(getResources().getString(R.string.str_btn_cartypemanual)) ? 1 : 0);
            in.putExtra("Key_CarType", carType);

            // MainActivity is started before the result screen, so the result screen sits on top
            // with the main screen beneath it once this activity finishes.
            startActivity(i);
            startActivity(in);
            // The calculator is stopped only after its values have been copied into the intent
            // above.
            mDriven.stop();
            mDriven.stopUpdate();
            // Restores the mode saved in onCreate, under the same setting that silenced the phone.
            if (User.mutePhoneOnDriving) {
                final AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                manager.setRingerMode(mPreviousRingerMode);
            }
            finish();
        } else {
            // The user has to have driven at least 0,300 Km to save it
            Intent intent = new Intent(this, LocationService.class);
            intent.setAction(LocationService.STOPFOREGROUND_ACTION);
            startService(intent);
            // Same teardown as the saving branch, but without the result screen.
            final Intent i = new Intent(this, MainActivity.class);
            mDriven.stop();
            mDriven.stopUpdate();
            startActivity(i);
            if (User.mutePhoneOnDriving) {
                final AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                manager.setRingerMode(mPreviousRingerMode);
            }
            finish();
        }
    }

    private void requestSureToStopDriving() {
        // The message tells whether the journey will be kept, using the same 0.300 threshold as
        // finishDriving.
        String strPopupMessage = (mDriven.getDist() / 1000 >= 0.300 ?
                getResources().getString(R.string.str_surewanttostop) :
                getResources().getString(R.string.str_surewanttostop2));
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.str_title_stopdriving));
        b.setMessage(strPopupMessage);
        b.setPositiveButton(getResources().getString(R.string.str_btn_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishDriving();
            }
        });
        // Continue has an empty handler, so the dialog closes and the drive goes on.
        b.setNegativeButton(getResources().getString(R.string.str_btn_continue), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();
    }

    // Show the users a random advice to help him being more secure and comfortable
    private void showRandomAdvice() {
        //random int generated between
        // 1 - 4 (included)
        int rand = (int) (Math.random() * 4 + 1);

        String advice = "";
        // Math.random() lies in [0,1), so the expression lies in [1,5) and the cast gives 1 to 4
        // with equal odds. For example, 0.6 gives 3.4, which becomes 3 and shows str_advice_2.
        // Cases 2 and 3 show advice 3 and 2 respectively.
        switch (rand) {
            case 1:
                advice = getResources().getString(R.string.str_advice_1);
                break;
            case 2:
                advice = getResources().getString(R.string.str_advice_3);
                break;
            case 3:
                advice = getResources().getString(R.string.str_advice_2);
                break;
            case 4:
                advice = getResources().getString(R.string.str_advice_4);
                break;
        }
        // Built after the muted-phone dialog in onCreate, so on a drive where that warning still
        // shows, both dialogs can be open at once.
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.str_title_oneadvice);
        b.setMessage(advice);
        b.setPositiveButton(getResources().getString(R.string.str_btn_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        b.show();
    }
}
