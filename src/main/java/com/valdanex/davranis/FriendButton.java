/*
 * Builds one horizontal row for a friend: a profile picture on the left and a text button on the
 * right, both animated in after a delay. The plain constructors only build the empty row. The
 * FriendInfos constructors fill in the picture, text, tint and compound icons. The five-argument
 * one picks these by whether the entry is the current user's, shows only the pseudo, shows exact
 * values, or belongs to the main list. Callers attach behaviour through setTouchListener, so touch
 * handlers receive the text button as their view.
 */
package com.valdanex.davranis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FriendButton extends LinearLayout {
	private Button mFriend = null;
	private ImageButton mProfilePicture = null;
	
	/**
	 * Never null after construction, since every constructor calls init first.
	 */
	public Button getFriendButton() { return mFriend; };

	 public FriendButton (Context context) {
		 super(context);
		 
		 init();
	 }
	 
     public FriendButton (Context context, AttributeSet attrs) {
    	 super (context, attrs);
    	 
    	 init();
     }

     public FriendButton (Context context, AttributeSet attrs, int defStyle) {
    	 super(context, attrs, defStyle);
    	 
    	 init();
     }
     
     public FriendButton(Context context, FriendInfos info) {
    	 super(context);
    	 
    	 init();
    	 
    	// Icon size: 32dp converted to pixels
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        float dip = 32f;
        // For example, a density of 2.0 gives 64 pixels, which becomes the side length of each
        // icon.
        float px  = (metrics.density * dip); 
    	 
    	 if (info.getBitmap() != null) {
    		 mProfilePicture.setImageBitmap(info.getBitmap());
    		 // Clearing the background shows the picture without the ImageButton's default
    		 // background.
    		 mProfilePicture.setBackground(null);
    	 } else {
    		 mProfilePicture.setImageResource(R.drawable.ic_profile);
    		 // The fallback icon keeps its background, tinted with the theme's main colour.
    		 mProfilePicture.getBackground().setColorFilter(context.getResources().getColor(User.mainColor1), PorterDuff.Mode.MULTIPLY);
    	 }
    	 
    	 Drawable checkIcon = context.getResources().getDrawable(R.drawable.ic_checked);
 	    // setCompoundDrawables draws with the drawable's own bounds, so without this call the icon
 	    // would have zero size and not appear.
 	    checkIcon.setBounds(0, 0, (int)(px), (int)(px));

 	    // SRC_IN recolours the icon's shape, white on the dark theme and black otherwise.
 	    checkIcon.setColorFilter((User.darkTheme ? Color.WHITE : Color.BLACK), PorterDuff.Mode.SRC_IN);

 	    mFriend.getBackground().setColorFilter(getResources().getColor(User.mainColor1), PorterDuff.Mode.MULTIPLY);
 	    // The check icon goes in the right slot, which FacebookFriendsActivity's touch listener
 	    // reads as index 2.
 	    mFriend.setCompoundDrawables(null, null, checkIcon, null);
    	 mFriend.setText(info.toString(false));
     }
     
     public FriendButton(Context context, FriendInfos info, boolean isPseudoOnly, boolean exactValues, boolean isMain) {
    	 super(context);	 
    	 init();
    	 
    	// Icon size: 32dp converted to pixels
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        float dip = 32f;
        float px  = (metrics.density * dip);
    	 
    	 if (info.getBitmap() != null) {
    		 mProfilePicture.setImageBitmap(info.getBitmap());
    		 mProfilePicture.setBackground(null);
    	 } else {
    		 mProfilePicture.setImageResource(R.drawable.ic_profile);
    		 mProfilePicture.getBackground().setColorFilter(context.getResources().getColor(User.mainColor1), PorterDuff.Mode.MULTIPLY);  
    	 }

    	 // Mark the current user's own entry
    	 if (info.getCarnetNumber().equals(User.carnetNumber) && !isPseudoOnly && !isMain) {
    		 // Applies only to the current user's own entry outside pseudo-only and main mode,
    		 // giving it a bookmark on the right and, further down, the mainColor3 tint.
    		 Drawable bookMarkIcon = context.getResources().getDrawable(R.drawable.ic_bookmark);
     	    bookMarkIcon.setBounds(0, 0, (int)(px), (int)(px));

     	    bookMarkIcon.setColorFilter((User.darkTheme ? Color.WHITE : Color.BLACK), PorterDuff.Mode.SRC_IN);

     	    mFriend.setCompoundDrawables(null, null, bookMarkIcon, null);
    	 } 
     	    
     	 // Pseudo-only rows show just the name after two spaces; otherwise exactValues adds
     	 // distance and total points to the text.
     	 if (isPseudoOnly)
     		 mFriend.setText("  " + info.getPseudo());
     	 else
   	    	 mFriend.setText(exactValues ? info.toString(true) : info.toString(false));
     	 
     	 // In main mode the user's own entry gets the main colour and a bookmark here, but the
     	 // block below then puts the remove icon in the right slot, so only the tint remains.
     	 // Every other case gets mainColor3.
     	 if (info.getCarnetNumber().equals(User.carnetNumber) && !isPseudoOnly && isMain) {
	   	    mFriend.getBackground().setColorFilter(getResources().getColor(User.mainColor1), PorterDuff.Mode.MULTIPLY);
     		 Drawable bookMarkIcon = getResources().getDrawable(R.drawable.ic_bookmark);
 	    	 bookMarkIcon.setBounds(0, 0, (int)(px), (int)(px));

 	    	 bookMarkIcon.setColorFilter((User.darkTheme ? Color.WHITE : Color.BLACK), PorterDuff.Mode.SRC_IN);

 	    	mFriend.setCompoundDrawables(null, null, bookMarkIcon, null);
     	 } else
     		 mFriend.getBackground().setColorFilter(getResources().getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);
     	 
     	 // Pseudo-only rows end with accept on the left and remove on the right, and main rows
     	 // with remove on the right only. These replace any icon set earlier.
     	 if (isMain || isPseudoOnly) {
     		if (isPseudoOnly) { // Accept icon on the left, remove icon on the right
     			 Drawable removeIcon = getResources().getDrawable(R.drawable.ic_rubbish);
      	    	 removeIcon.setBounds(0, 0, (int)(px), (int) (px));
      	    	 removeIcon.setColorFilter((User.darkTheme ? Color.WHITE : Color.BLACK), PorterDuff.Mode.SRC_IN);
      	    	 
      	    	 Drawable acceptIcon = getResources().getDrawable(R.drawable.ic_checked);
      	    	 acceptIcon.setBounds(0, 0, (int)(px), (int) (px));
      	    	 acceptIcon.setColorFilter((User.darkTheme ? Color.WHITE : Color.BLACK), PorterDuff.Mode.SRC_IN);
      	    	 
      	    	 mFriend.setCompoundDrawables(acceptIcon, null, removeIcon, null);
     		 } else {
     			Drawable removeIcon = getResources().getDrawable(R.drawable.ic_rubbish);
     	    	 removeIcon.setBounds(0, 0, (int)(px), (int) (px));

     	    	 removeIcon.setColorFilter((User.darkTheme ? Color.WHITE : Color.BLACK), PorterDuff.Mode.SRC_IN);

     	    	 mFriend.setCompoundDrawables(null, null, removeIcon, null);
     		 }
     	 }
     }
     
     /**
      * Both children are created here, which is why every constructor must call init before
      * touching mFriend or mProfilePicture.
      */
     private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		
        mFriend = new Button(getContext());
        
        mProfilePicture = new ImageButton(getContext()); 
        mProfilePicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mProfilePicture.setAdjustViewBounds(true);
        
        mFriend.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mFriend.setTransformationMethod(null);
        // Third argument is the layout weight
        addView(mProfilePicture, new LayoutParams(LayoutParams.MATCH_PARENT, 
				 LayoutParams.MATCH_PARENT, 77));
		
		// Both children ask for the full width, so the weights share out the overflow inversely.
		// The picture ends with about 23% of the row and the button with about 77%.
		addView(mFriend, new LayoutParams(LayoutParams.MATCH_PARENT, 
				 						  LayoutParams.WRAP_CONTENT, 23));	
		
        Animation animation = AnimationUtils.loadAnimation(getContext(), User.animationType);
        animation.setDuration(User.animationDuration);
        // One Animation object drives both children, and the offset delays the start: a 300 ms
        // duration, for example, waits 700 ms.
        animation.setStartOffset(User.animationDuration + 400);
    	mFriend.startAnimation(animation);
    	mProfilePicture.startAnimation(animation);
     }    
    
	public void setTouchListener(View.OnTouchListener listener) {
		// Installed on the text button only, so touches on the picture never reach the listener.
		mFriend.setOnTouchListener(listener);
	}
	
}
