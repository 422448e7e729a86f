/*
 * Builds a scrollable list of saved journeys above a fixed add-journey button. The constructors
 * call init, which lays out the button and an empty ScrollView. load then opens a JourneyDAO,
 * reads every journey and adds one row per journey to the inner layout: a day/night icon, a
 * summary button and a remove button. The DAO field doubles as the loaded state, since load does
 * nothing while it is non-null and unload closes it and empties the rows, so the two calls must
 * alternate. Tapping a row opens JourneyResultActivity with that journey's data as extras, and the
 * add button opens the same activity in edit mode with blank values.
 */
package com.valdanex.davranis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 
 * @class : JourneyList
 * @Extend : RelativeLayout
 * @superclass : RelativeLayout
 * @Description : Main RelativeLayout to handle all journey list
 * 
 */
public class JourneyList extends RelativeLayout {
    
    /**
     * Set to true at the end of a load and to false by init and unload, so it follows whether
     * mJourneyDao is open.
     */
    public boolean isLoaded = false;
    
    /**
     * Hold the WRAP_CONTENT and MATCH_PARENT constants once init has run; before that both are 0.
     */
    public int lWrap = 0;
    public int lFill = 0;
    
    /**
     * Loop index of load, kept as a field; after a load it equals the number of journeys read.
     */
    public int i = 0;
    
    /* Journey Access */
    private JourneyDAO mJourneyDao = null;
    
    /* The simple RelativeLayout, for size adaptef */
    private ScrollView mScrollView = null;
    /**
     * Sole child of mScrollView that holds every row; rows are placed by RelativeLayout rules
     * keyed on the ids that load assigns.
     */
    private RelativeLayout mLayout = null;
    
    /* The journey buttons */
    private ArrayList<Button> mJourneyBtns = null;
    
    /* Remove buttons */
    private List<ImageButton> mRemoveBtns = null;
    
    /* All journey */
    private ArrayList<JourneyData> mAllJourney = null;
    
    /* Add journey button */
    private Button mBtnAddJourney = null;
    
    /**
     * JourneyList Constructor
     * 
     * @param Context context
     * @constructor
     * 
     */
    public JourneyList(Context context) {
        super(context);
        
        init();
    }

    /**
     * JourneyList Constructor
     * 
     * @param Context context
     * @param AttributeSet attrs
     * @constructor
     * 
     */
    public JourneyList(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }

    /**
     * JourneyList Constructor
     * 
     * @param Context context
     * @param AttributeSet attrs
     * @param int defStyle
     * @constructor
     * 
     */
    public JourneyList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init();
    }
   
    /**
     * init journey list
     * 
     * @method init
     * @return void
     * 
     */
    private void init() {
        isLoaded = false;
        
        lWrap = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lFill = RelativeLayout.LayoutParams.MATCH_PARENT;
        
        // Asks this list to fill its parent in both directions.
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(lFill, lFill);
        
        setLayoutParams(layoutParams);
        
        mBtnAddJourney = new Button(getContext());
        mBtnAddJourney.getBackground().setColorFilter(getResources().getColor(User.mainColor1), Mode.MULTIPLY);
        mBtnAddJourney.setText(getResources().getString(R.string.str_btn_addjourney));
        // The id is set before the scroll view's ABOVE rule reads it a few lines later, since that
        // rule anchors on this id.
        mBtnAddJourney.setId(1);
        RelativeLayout.LayoutParams addJourneybtnParams = new RelativeLayout.LayoutParams(lFill, lWrap);
        addJourneybtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        mScrollView = new ScrollView(getContext());
        RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(lFill, lFill);
        scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Together with ALIGN_PARENT_TOP, this stretches the scroll area from the top edge down to
        // the add button, so the list never covers the button.
        scrollViewParams.addRule(RelativeLayout.ABOVE, mBtnAddJourney.getId());
        
        mLayout = new RelativeLayout(getContext()); 
        mScrollView.addView(mLayout, new ViewGroup.LayoutParams(lFill, lFill));
        
        this.addView(mBtnAddJourney, addJourneybtnParams);
        this.addView(mScrollView, scrollViewParams);
        
        mJourneyBtns =  new ArrayList<Button>();
        mRemoveBtns = new ArrayList<ImageButton>();
        
        // Runs last because the listener is attached to mBtnAddJourney, which is created above.
        setupListener();
    }
    
    /**
     * load journey into main relative layout
     * 
     * @method load
     * @return void
     * 
     */
    public void load() {    
        // A second load before unload leaves the rows as they are; only after unload nulls the DAO
        // does load rebuild them.
        if(mJourneyDao == null) {
            // Drops any leftover rows and views so the rebuild starts empty.
            mJourneyBtns.clear();
            mRemoveBtns.clear();
            mLayout.removeAllViews();
            
            mJourneyDao = new JourneyDAO(getContext());
            mJourneyDao.open();
            
            // Integer arithmetic on the current width: with 1080 px, 1080 / 5 = 216, so the
            // summary button gets 864 px and the remove button 216 px. Both are 0 if the view has
            // not been laid out yet, so sized rows need a laid-out view.
            double wButton = this.getWidth() * 1 / 5 * 4;
            double wRemoveButton = this.getWidth() * 1 / 5;
            
            mAllJourney = mJourneyDao.getAllJourney();
            
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            // 32 dp converted to pixels for the inner padding of each remove button; at density 3
            // this is 96 px.
            int padding = (int)(32 * metrics.density);
            
            for(i = 0; i < mAllJourney.size(); i++) {
                final JourneyData data = mAllJourney.get(i);
                
                final Button journeyBtn = new Button(getContext());
                final ImageButton removeBtn = new ImageButton(getContext());
                ImageButton iconTime = new ImageButton(getContext());
                
                String km = "km";
                // The plural label is used only above 2; a distance of exactly 2 still shows "km".
                if(data.getDrove() > 2)
                    km = "kms";
                
                // Splits the elapsed seconds into hours and leftover minutes. For example, 5000 s
                // gives 1 h and (5000 - 3600) / 60 = 23 min, shown as "1h23". Minutes are not
                // zero-padded, so 3720 s shows as "1h2".
                int elapsedH = data.getElapsedTime() / 3600; /* 3600 = 1h in second */
                int elapsedM = (data.getElapsedTime() - elapsedH * 3600) / 60;
                StringBuffer elapsed = new StringBuffer();
                elapsed.append(elapsedH);
                elapsed.append("h");
                elapsed.append(elapsedM);
                
                String btnText = data.getDate() + "\n";
                
                btnText += "De : " + data.getStartCity() + "\n";
                btnText += "À : " + data.getStopCity() + "\n";
                // The distance is cut to one decimal, not rounded: 12.37 becomes the plain string
                // "12.37", the dot is at index 2, and the first 4 characters give "12.3".
                String distance = BigDecimal.valueOf(data.getDrove()).toPlainString();
                distance = distance.subSequence(0, distance.indexOf('.') + 2).toString();
                btnText += distance + " " + km + " || " + elapsed;
                
                // Ids come in three blocks so that every view in mLayout has its own id. With 3
                // journeys, row i = 1 gets summary id 2, remove id 3 + 1 + 1 = 5 and icon id 6 + 1
                // + 1 = 8.
                journeyBtn.setId(i + 1);
                journeyBtn.setText(btnText);
                journeyBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // With no transformation method, the button shows the text exactly as built, line
                // breaks and case included.
                journeyBtn.setTransformationMethod(null);
                mJourneyBtns.add(journeyBtn);
                
                removeBtn.setId(mAllJourney.size() + i + 1);
                removeBtn.setAdjustViewBounds(true);
                removeBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                removeBtn.setPadding(padding, padding, padding, padding);
                removeBtn.setImageResource(R.drawable.ic_rubbish);
                
                mRemoveBtns.add(removeBtn);
                
                iconTime.setId(mAllJourney.size() * 2 + i + 1);
                iconTime.setPadding((int)(6 * density), (int)(6 * density), (int)(6 * density), (int)(6 * density));
                iconTime.setAdjustViewBounds(true);
                iconTime.setScaleType(ImageView.ScaleType.FIT_CENTER);
                
                // Math.random() * 3 truncates to 0, 1 or 2, so the switch always hits one of its
                // three cases, and both buttons of a row share one of the three user colours
                // chosen at random.
                int random = (int)(Math.random() * 3);
                
                switch(random + 1) {
                    case 1:
                        journeyBtn.getBackground().setColorFilter(getResources().getColor(User.mainColor1), Mode.MULTIPLY);
                        removeBtn.getBackground().setColorFilter(getResources().getColor(User.mainColor1), Mode.MULTIPLY);
                        break;
                        
                    case 2:
                        journeyBtn.getBackground().setColorFilter(getResources().getColor(User.mainColor2), Mode.MULTIPLY);
                        removeBtn.getBackground().setColorFilter(getResources().getColor(User.mainColor2), Mode.MULTIPLY);
                        break;
                    
                    case 3:
                        journeyBtn.getBackground().setColorFilter(getResources().getColor(User.mainColor3), Mode.MULTIPLY);
                        removeBtn.getBackground().setColorFilter(getResources().getColor(User.mainColor3), Mode.MULTIPLY);
                        break;
                }
                
                RelativeLayout.LayoutParams journeyParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                
                RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                
                journeyParams.width = (int)(wButton);
                timeParams.width = (int)(32 * density);
                timeParams.height = (int)(32 * density);
                
                // The negative bottom margin of 12 dp lets the summary button placed below the
                // icon overlap it slightly.
                timeParams.setMargins(0, 0, 0, -(int)(12 * density));
                
                journeyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Rows form a vertical chain: each icon sits below the previous row's summary
                // button, and each summary button sits below its own icon. The first icon has no
                // BELOW rule, so it starts at the top of mLayout.
                timeParams.addRule(RelativeLayout.ALIGN_LEFT, journeyBtn.getId());
                if(i > 0) {
                    timeParams.addRule(RelativeLayout.BELOW, mJourneyBtns.get(i - 1).getId());
                    journeyParams.addRule(RelativeLayout.BELOW, iconTime.getId());
                } else
                    journeyParams.addRule(RelativeLayout.BELOW, iconTime.getId());
               
                // The remove button sits to the right of the summary button and is stretched to
                // the same top and bottom, so it matches the row height whatever the text length.
                RelativeLayout.LayoutParams delParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                delParams.width = (int)(wRemoveButton);
                delParams.addRule(RelativeLayout.RIGHT_OF, journeyBtn.getId());
                delParams.addRule(RelativeLayout.ALIGN_TOP, journeyBtn.getId());
                delParams.addRule(RelativeLayout.ALIGN_BOTTOM, journeyBtn.getId());
                
                // The icon is added before the button that is placed below it; RelativeLayout
                // resolves the rules by id, not by the order views are added.
                mLayout.addView(iconTime, timeParams);
                mLayout.addView(journeyBtn, journeyParams);
                mLayout.addView(removeBtn, delParams);
                
                Drawable weatherDrawable = Utility.getWeatherDrawable(getContext(), data.getWeatherIcon(), data.isNight());
                
                Drawable removeDrawable = getResources().getDrawable(R.drawable.ic_rubbish);
                
                int wWeatherDrawable = (int)(48 * density);
                
                // setCompoundDrawables draws with the drawable's own bounds, so the weather icon
                // is given a 48 dp square first.
                weatherDrawable.setBounds(0, 0, wWeatherDrawable, wWeatherDrawable);
                removeDrawable.setBounds(0, 0, wWeatherDrawable, wWeatherDrawable);
                
                journeyBtn.setCompoundDrawables(null, null, weatherDrawable, null);
								
								/**
								 * Night or Day icon for start time
								 */
								if(data.isNight()) {
									// On the night background the moon glyph is recoloured white
									// with SRC_IN, which keeps the glyph's shape and replaces only
									// its colour; the day branch does the same in black on the day
									// colour.
									iconTime.setImageResource(R.drawable.ic_moon);
									iconTime.getBackground().setColorFilter(getResources().getColor(R.color.night), Mode.MULTIPLY);
									iconTime.getDrawable().setColorFilter(Color.WHITE, Mode.SRC_IN);
								} else {
									iconTime.setImageResource(R.drawable.ic_sun);
									iconTime.getBackground().setColorFilter(getResources().getColor(R.color.day), Mode.MULTIPLY);
									iconTime.getDrawable().setColorFilter(Color.BLACK, Mode.SRC_IN);
								}
                if(User.enableAnimations) {
                    Animation animAlpha = AnimationUtils.loadAnimation(getContext(), User.animationType);
                    animAlpha.setDuration(User.animationDuration);
                    // The start offset grows by 100 ms per row, so rows appear one after another;
                    // the three views of a row share one Animation and start together.
                    animAlpha.setStartOffset((100) * i);
                
                    journeyBtn.startAnimation(animAlpha);
                    removeBtn.startAnimation(animAlpha);
                    iconTime.startAnimation(animAlpha);
                }
                
                journeyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The listener captures this row's data, so each button opens its own
                        // journey; the stored comment string is split into a list for the extra.
                        ArrayList<String> comments = Utility.stringToComments(data.getCommentsString());
                        
                        Intent intent = new Intent(getContext(), JourneyResultActivity.class);
                        
                        intent.putExtra("Key_DriveResult_Id", data.getId());
                        intent.putExtra("Key_DriveResult_StartCity", data.getStartCity());
                        intent.putExtra("Key_DriveResult_StopCity", data.getStopCity());
                        intent.putExtra("Key_DriveResult_Date", data.getDate());
                        intent.putExtra("Key_DriveResult_Circulation", data.getCirculation());
                        intent.putExtra("Key_DriveResult_RoadType", data.getRoadType());
                        intent.putExtra("Key_DriveResult_Elapsed", data.getElapsedTime());
                        intent.putExtra("Key_DriveResult_Points", data.getPoints());
                        intent.putExtra("Key_DriveResult_Drived", data.getDrove());
                        intent.putExtra("Key_DriveResult_Comments", comments);
                        intent.putExtra("Key_DriveResult_CompleteMode", data.isCompleteMode());
                        intent.putExtra("Key_DriveResult_CityPercent", data.getCityPercent());
                        intent.putExtra("Key_DriveResult_CitySidePercent", data.getCitySidePercent());
                        intent.putExtra("Key_DriveResult_BigRoadPercent", data.getBigRoadPercent());
                        intent.putExtra("Key_Excess_30", data.getExcess30());
                        intent.putExtra("Key_Excess_50", data.getExcess50());
                        intent.putExtra("Key_Excess_70", data.getExcess70());
                        intent.putExtra("Key_Excess_80", data.getExcess80());
                        intent.putExtra("Key_Excess_100", data.getExcess100());
                        intent.putExtra("Key_Excess_110", data.getExcess110());
                        intent.putExtra("Key_MeteoIcon", data.getWeatherIcon());
                        intent.putExtra("Key_Night", data.isNight());
                        intent.putExtra("Key_CarType", data.getCarType());
                        
                        getContext().startActivity(intent);
                    } 
                });
                
                removeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Deletes the journey through the open DAO, then hides its three views
                        // instead of rebuilding the list; mAllJourney and the button lists keep
                        // the row until the next unload and load.
                        mJourneyDao.removeJourney(data.getId());
                        
                        journeyBtn.setVisibility(View.GONE);
                        removeBtn.setVisibility(View.GONE);
                        iconTime.setVisibility(View.GONE);
                    } 
                });
                
                // Tints the rubbish glyph for contrast with the theme: white on the dark theme,
                // black otherwise.
                if(User.darkTheme)
                    removeBtn.getDrawable().setColorFilter(Color.WHITE, Mode.SRC_IN);
                else
                    removeBtn.getDrawable().setColorFilter(Color.BLACK, Mode.SRC_IN);
            }
            
            isLoaded = true;
        }
    }
    
    /**
     * Unload journey list
     * 
     * @method unload
     * @return void
     * 
     */
    public void unload() {
        // Does nothing when nothing is loaded, so unload may be called repeatedly. Otherwise it
        // closes the database, nulls the DAO so the next load rebuilds, and removes all rows.
        if(mJourneyDao != null) {
            mJourneyDao.close();
            mJourneyDao = null;
            mLayout.removeAllViews();
            mJourneyBtns.clear();
            mRemoveBtns.clear();
            
            isLoaded = false;
        }
    }
    
    /**
     * setup The listener for add journey button
     * 
     * @method setupListener
     * @return void
     * 
     */
    private void setupListener() {
        mBtnAddJourney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(), JourneyResultActivity.class);
                
                Calendar calendar = Calendar.getInstance(Locale.FRANCE);
                // Today's date as day/month/year, with two-digit day and month.
                String date = new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());
                
                // A new journey starts with placeholder city labels, zero distance and time, no
                // comments and EditMode true. Unlike the row buttons, it passes no id.
                intent.putExtra("Key_DriveResult_StartCity", "Départ");
                intent.putExtra("Key_DriveResult_StopCity", "Arrivé");
                intent.putExtra("Key_DriveResult_Date", date);
                intent.putExtra("Key_DriveResult_Comments", new ArrayList<String>());
                intent.putExtra("Key_DriveResult_Drived", 0);
                intent.putExtra("Key_DriveResult_Elapsed", 0);
                intent.putExtra("Key_DriveResult_EditMode", true);
                intent.putExtra("Key_DriveResult_CompleteMode", false);
                
                getContext().startActivity(intent);
            } 
        });
    }
}
