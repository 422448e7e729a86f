/*
 * Lists Facebook contacts who are not already among the cached friends and lets the user send each
 * of them a friend request. The ids arrive through the launching intent. setup drops ids already
 * in User.cachedFriends and starts one download per remaining id. Each finished download adds a
 * FriendButton row whose right-hand icon, when tapped, sends an add-friend request and removes the
 * row, with the server's answer reported in a toast. Every network task shares the one
 * OkHttpClient created in onCreate.
 */
package com.valdanex.davranis;

import adrt.ADRTLogCatReader;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class FacebookFriendsActivity extends AppCompatActivity {
	public final static String KEY_FACEBOOK_IDS  = "facebook_ids";
	
	private LinearLayout mFriendsLayout = null;
	private Toolbar mToolBar            = null;
	private ArrayList<String> mFacebookIds = null;
	private OkHttpClient mClient        = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");

		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views pick it up.
		setTheme(User.themeToApply());
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_facebookfriends);

        mFriendsLayout = (LinearLayout) findViewById(R.id.fbfriends_layout_friends);
        
        mFacebookIds  = new ArrayList<String>();

        mClient = new OkHttpClient();
        
		mToolBar = (Toolbar) findViewById(R.id.fbfriends_toolbar);
    	setSupportActionBar(mToolBar);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowHomeEnabled(true); 
    	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(User.mainColor1)));
    	
        Intent intent = getIntent();
        
        // Without extras nothing is downloaded, and the list stays empty with no message.
        if (intent.getExtras() != null)
        	setup(intent.getExtras());
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		if(menuItem.getItemId() == android.R.id.home)
            finish();
		
		return super.onOptionsItemSelected(menuItem);
    }
	
	private void setup(Bundle extras) {
		mFacebookIds = extras.getStringArrayList(KEY_FACEBOOK_IDS);
	
		ArrayList<String> usersKnown = new ArrayList<String>();
		
		FriendInfos tmpFI = null;
		// Cached friends with an empty Facebook id are skipped so they cannot match anything.
		for (int i = 0; i < User.cachedFriends.size(); i++) {
			tmpFI = User.cachedFriends.get(i);
			
			if (!tmpFI.getFacebookId().isEmpty())
				usersKnown.add(tmpFI.getFacebookId());
		}
		
		boolean request = false;
		// Download all unknown user
		for (int i = 0; i < mFacebookIds.size(); i++) {
			if (!usersKnown.contains(mFacebookIds.get(i))) {
				// One task per unknown id, so rows appear in the order the downloads finish, not
				// in the order of the ids.
				new GetUserInfo().execute(mFacebookIds.get(i));
				request = true;
			}
		}
		
		// If no request has been made, we display a big message
		if (!request) {
			Button btn = new Button(this);
	    	btn.setTransformationMethod(null);
			btn.setText(R.string.str_fbfriends_notanymore);
			btn.getBackground().setColorFilter(getResources().getColor(User.mainColor1), PorterDuff.Mode.MULTIPLY);		
	        Animation animation = AnimationUtils.loadAnimation(this, User.animationType);
	        animation.setDuration(User.animationDuration);
	        animation.setStartOffset(0);
	    	btn.startAnimation(animation);
			mFriendsLayout.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	public void loadFriendInfo(FriendInfos info) {
		FriendButton btn = new FriendButton(this, info);
		mFriendsLayout.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
    	// Add the functionality to onTouch()
    	btn.setTouchListener(new FriendTouchListener(info, btn));
	}
	
	private class GetUserInfo extends AsyncTask<String, Void, FriendInfos> {
		protected FriendInfos doInBackground(String... ids) {
			FriendInfos info = null;
			
			try {
				// If the picture download throws after this line succeeded, info is still returned
				// without a bitmap, and the row falls back to the default profile icon.
				info = new FriendInfos(Utility.getOnlineUserInfoFromFacebook(mClient, ids[0]));
				info.setBitmap(Utility.getProfilPicture(mClient, ids[0]));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return info;
		}
		
		protected void onPostExecute(FriendInfos info) {
			if (info != null) 
				loadFriendInfo(info);

			super.onPostExecute(info);
		}
	}
	
	class FriendTouchListener implements View.OnTouchListener {
		private final FriendInfos info;
		private final FriendButton friendBtn;
		
		 FriendTouchListener(FriendInfos currentInfo, FriendButton btn) {
			 info = currentInfo;
			 friendBtn = btn;
		 }
		 
	     public boolean onTouch(View v, MotionEvent event) {
	    	 // Every touch event is consumed; only a finger release goes on to the icon check.
	    	 if (event.getAction() != MotionEvent.ACTION_UP)
	    		 return true;
	    	 
	    	 Button btn = (Button) v;
	    	 // Index 2 is the right-hand compound drawable, which is where FriendButton puts its
	    	 // check icon. A release whose raw X is at least the button's right edge minus the
	    	 // icon width counts as a tap on the icon.
	    	 Drawable drawable = btn.getCompoundDrawables()[2];
	    	 
	    	 // clicked on the icon
	    	 if (drawable != null && event.getRawX() >= (btn.getRight() - drawable.getBounds().width())) 
	    	 {	    		 
	    		// Ask for adding friend
	    		 
	    		 new AddFriend().execute(info.getEmail());
	    			 
	    		 // The row goes away at once, before the outcome of the request is known.
	    		 mFriendsLayout.removeView(friendBtn);
	    	 }
	    	 
	    	 return true;
	     }
	 }
	
	
	private class AddFriend extends AsyncTask<String, Void, String> {
		protected String doInBackground(String...email) {
	    	String isDone = "";
	    	try {
				isDone = Utility.addFriend(mClient, email[0]);
			} catch (IOException e) {
				e.printStackTrace();
			} 
	    	
	    	return isDone;
		}
		
		protected void onPostExecute(String isAdded) {
	    	// An IOException in doInBackground leaves the empty string, which matches no keyword
	    	// and falls through to the error toast. The checks run in order, so a reply containing
	    	// several keywords gets the first matching message.
	    	if (isAdded.contains("no_friend"))
	    		Utility.inform(FacebookFriendsActivity.this, R.string.str_friends_noexist, Toast.LENGTH_SHORT);
	    	else if (isAdded.contains("exist"))
	    		Utility.inform(FacebookFriendsActivity.this, R.string.str_friends_already, Toast.LENGTH_SHORT);
	    	else if ((!isAdded.isEmpty()) && isAdded.contains("success"))
	    		Utility.inform(FacebookFriendsActivity.this, R.string.str_friends_requestsent, Toast.LENGTH_SHORT);
	    	else
	    		Utility.inform(FacebookFriendsActivity.this, R.string.str_friends_error, Toast.LENGTH_SHORT);

			super.onPostExecute(isAdded);
		}
	}
}
