/*
 * Builds a vertical friends screen from three stacked parts: a scrollable section of pending
 * friend requests, a row of four option buttons, and a scrollable list for the chosen option.
 * AsyncTasks fill these parts by calling Utility over one shared OkHttpClient. load() fetches the
 * request ids and the ids for the current option, and each id then gets its own task that fetches
 * details and picture and hands them to loadFriendInfo on the UI thread. mCurrentRanking is shared
 * by the option buttons, the list tasks and loadFriendInfo, and User.cachedFriends keeps the
 * "list" answers so they can be shown when the server returns none.
 */
package com.valdanex.davranis;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

@SuppressWarnings("FieldCanBeLocal")
public class FriendsList extends LinearLayout
{
	/**
	 * Both are set in init() before setupUI() uses them for every LayoutParams built in this
	 * class.
	 */
	public int lWrap = 0, lFill = 0;

	private ArrayList<FriendInfos> mFriendsInfo = null;
	/**
	 * mFriends is replaced wholesale by each GetFriendsList run, while mAwaiting only grows,
	 * without duplicates, until unload() clears it.
	 */
	private ArrayList<String> mFriends = null, mAwaiting = null;
	/**
	 * Which option's list is shown: "list", "week", "full" or "serie", one per option button,
	 * starting with "list".
	 */
	private String mCurrentRanking = "list";

	private OkHttpClient mClient = null;

	private ScrollView mAwaitingScroll = null, mRankingScroll = null;
	private LinearLayout mAwaitingLayout = null, mRankingLayout = null, mOptionsLayout = null;
	private Button mOptList = null, mOptWeekly = null, mOptGlobal = null, mOptSeries = null;

	public FriendsList(Context context)
	{
		super(context);
		
		init();
	}

	public FriendsList(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public FriendsList(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		init();
	}

	private void init()
	{
		lWrap = LayoutParams.WRAP_CONTENT;
		lFill = LayoutParams.MATCH_PARENT;

		setLayoutParams(new LayoutParams(lFill, lFill));
		setOrientation(VERTICAL);

		mClient = new OkHttpClient();
		mFriendsInfo = new ArrayList<>();
		mFriends = new ArrayList<>();
		mAwaiting = new ArrayList<>();

		// setupUI() must run before setupListener(), which attaches listeners to the buttons
		// setupUI() creates.
		setupUI();
		setupListener();
	}

	private void setupUI()
	{
		mAwaitingScroll = new ScrollView(getContext());
		mAwaitingLayout = new LinearLayout(getContext());
		mRankingScroll = new ScrollView(getContext());
		mRankingLayout = new LinearLayout(getContext());
		mOptionsLayout = new LinearLayout(getContext());

		mAwaitingLayout.setOrientation(VERTICAL);
		mRankingLayout.setOrientation(VERTICAL);
		mOptionsLayout.setOrientation(HORIZONTAL);

		mOptList = new Button(getContext());
		mOptList.setText(R.string.str_btn_list);
		// MULTIPLY tints the default button background; List and Total use mainColor3 and Weekly
		// and Series use mainColor2, so the colours alternate along the row.
		mOptList.getBackground().setColorFilter(getResources().getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);

		mOptWeekly = new Button(getContext());
		mOptWeekly.setText(R.string.str_btn_weekly);
		mOptWeekly.getBackground().setColorFilter(getResources().getColor(User.mainColor2), PorterDuff.Mode.MULTIPLY);

		mOptGlobal = new Button(getContext());
		mOptGlobal.setText(R.string.str_btn_totale);
		mOptGlobal.getBackground().setColorFilter(getResources().getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);

		mOptSeries = new Button(getContext());
		mOptSeries.setText(R.string.str_btn_series);
		mOptSeries.getBackground().setColorFilter(getResources().getColor(User.mainColor2), PorterDuff.Mode.MULTIPLY);

		mAwaitingScroll.addView(mAwaitingLayout, new FrameLayout.LayoutParams(lFill, lFill));
		mRankingScroll.addView(mRankingLayout, new FrameLayout.LayoutParams(lFill, lFill));

		// Weight 1 on each of the four buttons splits the row width equally.
		mOptionsLayout.addView(mOptList, new LayoutParams(lFill, lWrap, 1));
		mOptionsLayout.addView(mOptWeekly, new LayoutParams(lFill, lWrap, 1));
		mOptionsLayout.addView(mOptGlobal, new LayoutParams(lFill, lWrap, 1));
		mOptionsLayout.addView(mOptSeries, new LayoutParams(lFill, lWrap, 1));

		// Children stack in this order: pending requests, option row, then the chosen list.
		addView(mAwaitingScroll, new LayoutParams(lFill, lWrap));
		addView(mOptionsLayout, new LayoutParams(lFill, lWrap));
		addView(mRankingScroll, new LayoutParams(lFill, lWrap));
	}

	private void setupListener()
	{
		mOptList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Pressing the option already shown does nothing; otherwise the old entries are
				// cleared at once and the new option's list is requested. The other three buttons
				// follow the same pattern.
				if(!mCurrentRanking.equals("list"))
				{
					mCurrentRanking = "list";
					mRankingLayout.removeAllViews();
					new GetFriendsList().execute(mCurrentRanking);
				}
			}
		});

		mOptWeekly.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(!mCurrentRanking.equals("week"))
				{
					mCurrentRanking = "week";
					mRankingLayout.removeAllViews();
					new GetFriendsList().execute(mCurrentRanking);
				}
			}
		});

		mOptGlobal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(!mCurrentRanking.equals("full"))
				{
					mCurrentRanking = "full";
					mRankingLayout.removeAllViews();
					new GetFriendsList().execute(mCurrentRanking);
				}
			}
		});

		mOptSeries.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(!mCurrentRanking.equals("serie"))
				{
					mCurrentRanking = "serie";
					mRankingLayout.removeAllViews();
					new GetFriendsList().execute(mCurrentRanking);
				}
			}
		});
	}

	/**
	 * Starts the two fetches independently, so the two sections may fill in either order; the
	 * reload flag is not read. The requests layout is not cleared here, which is why ConfirmFriend
	 * and RemoveFriend call unload() first.
	 */
	public void load(boolean reload)
	{
		new GetAwaitingList().execute(); // Get Awaiting list
		new GetFriendsList().execute(mCurrentRanking);
	}

	/**
	 * Empties the in-memory lists and both layouts but leaves User.cachedFriends untouched, so the
	 * "list" option can still fall back to it.
	 */
	public void unload()
	{
		mFriendsInfo.clear();
		mFriends.clear();
		mAwaiting.clear();
		mAwaitingLayout.removeAllViews();
		mRankingLayout.removeAllViews();
	}

	public void addFriend(String carnetNumber)
	{
		new AddFriend().execute(carnetNumber);
	}

	/**
	 * Adds one FriendButton to the requests section when awaiting is true, otherwise to the chosen
	 * list. Both flags come from the current option: "week" passes false twice, "full" or "serie"
	 * pass true then false, and only "list" passes true for both.
	 */
	public void loadFriendInfo(final FriendInfos infos, boolean awaiting)
	{
		FriendButton button = new FriendButton(getContext(), infos, awaiting, !mCurrentRanking.equals("week"),
				mCurrentRanking.equals("list"));

		if(awaiting) mAwaitingLayout.addView(button, new LayoutParams(lFill, lWrap));
		else mRankingLayout.addView(button, new LayoutParams(lFill, lWrap));

		// Only request entries and entries of the "list" option react to touches; entries of the
		// other options get no listener.
		if(mCurrentRanking.equals("list") || awaiting)
		{
			button.setTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// On release, a touch over the right-hand compound drawable removes the
					// friend; a touch over the left-hand drawable confirms, but only for entries
					// in the requests section. The raw screen x of the touch is compared with the
					// button's right edge minus, or left edge plus, that drawable's width.
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						Button bt = (Button)v;
						if(bt.getCompoundDrawables()[2] != null && event.getRawX() >= bt.getRight() - bt.getCompoundDrawables()[2].getBounds().width())
						{
							new RemoveFriend().execute(infos.getCarnetNumber());
							// The cache entry goes away at once, before the server answers; a
							// successful answer then rebuilds the view through RemoveFriend.
							User.cachedFriends.remove(infos);
							User.saveUser(getContext());
						}
						else if(bt.getCompoundDrawables()[0] != null && event.getRawX() <= bt.getLeft() + bt.getCompoundDrawables()[0].getBounds().width())
							if(awaiting)
								new ConfirmFriend().execute(infos.getCarnetNumber());

					}
					// Returning true consumes every touch event, not only the release.
					return true;
				}
			});
		}
		
	}

	/**
	 * Fetches the ids with pending requests for User.carnetNumber; an IOException yields an empty
	 * array, which leads to the str_friends_norequest header.
	 */
	private class GetAwaitingList extends AsyncTask<Void, Void, String[]>
	{
		@Override
		protected String[] doInBackground(Void... args)
		{
			try
			{
				return Utility.getOnlineUserAwaitingsList(mClient, User.carnetNumber);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return new String[0];
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			// Empty ids are skipped and an id already in mAwaiting is not added again, so each id
			// appears once in the list.
			for(int i = 0; i < result.length; i++)
			{
				String strFriend = result[i];
				if(!strFriend.isEmpty())
					if(!mAwaiting.contains(strFriend)) mAwaiting.add(strFriend);
			}

			// If there is a request, show layout
			if(!mAwaiting.isEmpty())
			{
				Button button = new Button(getContext());
				button.setText(R.string.str_friends_whorequest);
				button.getBackground().setColorFilter(getResources().getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);
				mAwaitingLayout.addView(button, new LayoutParams(lFill, lWrap));

				Animation animation = AnimationUtils.loadAnimation(getContext(), User.animationType);
				animation.setDuration(User.animationDuration);
				// The header starts after the animation duration plus 400 ms; with a 300 ms
				// duration it begins 700 ms after being added and runs for 300 ms.
				animation.setStartOffset(User.animationDuration + 400);
				button.startAnimation(animation);

				// One GetAwaitingInfo task per id; their entries appear below the header in
				// whatever order the answers arrive.
				for(int i = 0; i < mAwaiting.size(); i++)
					new GetAwaitingInfo().execute(mAwaiting.get(i));
			}
			else
			{
				Button button = new Button(getContext());
				button.setText(R.string.str_friends_norequest);
				button.getBackground().setColorFilter(getResources().getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);
				mAwaitingLayout.addView(button, new LayoutParams(lFill, lWrap));

				Animation animation = AnimationUtils.loadAnimation(getContext(), User.animationType);
				animation.setDuration(User.animationDuration);
				animation.setStartOffset(User.animationDuration + 400);
				button.startAnimation(animation);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches one user's details and then picture; if either call throws, nothing is drawn for
	 * that id.
	 */
	private class GetAwaitingInfo extends AsyncTask<String, Void, FriendInfos>
	{

		@Override
		protected FriendInfos doInBackground(String... args)
		{
			FriendInfos result;
			try
			{
				result = new FriendInfos(Utility.getOnlineUserInfo(mClient, args[0])); // Get info
				result.setBitmap(Utility.getProfilPicture(mClient, args[0])); // AND its picture
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(FriendInfos result)
		{
			if(result != null) loadFriendInfo(result, true);

			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the ids for the option passed in, which callers take from mCurrentRanking at the
	 * time of the call.
	 */
	private class GetFriendsList extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... args)
		{
			try
			{
				// The old list is cleared before the request, so an IOException leaves it empty
				// and onPostExecute takes the fallback branch.
				mFriends.clear();
				mFriends = Utility.getOnlineUserFriendsList(mClient, args[0]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// A non-empty answer clears any entries already drawn and starts one GetFriendInfo per
			// id.
			if(!mFriends.isEmpty())
			{
				mRankingLayout.removeAllViews();

				// The "list" option rebuilds the cache from scratch, each GetFriendInfo adding its
				// friend back as it arrives.
				if(mCurrentRanking.equals("list"))
					User.cachedFriends.clear();

				for(int i = 0; i < mFriends.size(); i++)
					new GetFriendInfo().execute(mFriends.get(i)); // get its info

				// After a "list" clear the cache is empty here, so this save only runs for the
				// other options.
				if(!User.cachedFriends.isEmpty())
					User.saveUser(getContext());
			}
			else
			{
				// With no ids, the "list" option shows the cached friends if there are any, else
				// the str_friends_nofriend notice; the other options show the
				// str_friends_noclassment notice.
				if(mCurrentRanking.equals("list"))
				{
					if(!User.cachedFriends.isEmpty())
					{
						for(int i = 0; i < User.cachedFriends.size(); i++)
							loadFriendInfo(User.cachedFriends.get(i), false);
					}
					else
					{
						Button button = new Button(getContext());
						button.setText(R.string.str_friends_nofriend);
						button.getBackground().setColorFilter(getResources().getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);
						mRankingLayout.addView(button, new LayoutParams(lFill, lWrap));

						Animation animation = AnimationUtils.loadAnimation(getContext(), User.animationType);
						animation.setDuration(User.animationDuration);
						animation.setStartOffset(User.animationDuration + 400);
						button.startAnimation(animation);
					}
				}
				else
				{
					Button button = new Button(getContext());
					button.setText(R.string.str_friends_noclassment);
					button.getBackground().setColorFilter(getResources().getColor(User.mainColor3), PorterDuff.Mode.MULTIPLY);
					mRankingLayout.addView(button, new LayoutParams(lFill, lWrap));

					Animation animation = AnimationUtils.loadAnimation(getContext(), User.animationType);
					animation.setDuration(User.animationDuration);
					animation.setStartOffset(User.animationDuration + 400);
					button.startAnimation(animation);
				}
			}

			super.onPostExecute(result);
		}
	}

	private class GetFriendInfo extends AsyncTask<String, Void, FriendInfos>
	{
		// The option this request was made for; its answer is drawn only while that option is shown
		private final String mRanking = mCurrentRanking;

		@Override
		protected FriendInfos doInBackground(String... args)
		{
			FriendInfos result;
			try
			{
				result = new FriendInfos(Utility.getOnlineUserInfo(mClient, args[0])); // Get info
				result.setBitmap(Utility.getProfilPicture(mClient, args[0])); // AND its picture
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(FriendInfos result)
		{
			if(result != null)
			{
				// Friends fetched for "list" are cached and saved one at a time, even if another
				// option is now shown.
				if(mRanking.equals("list"))
				{
					User.cachedFriends.add(result);
					User.saveUser(getContext());
				}

				if(mRanking.equals(mCurrentRanking))
					loadFriendInfo(result, false);
			}

			super.onPostExecute(result);
		}
	}

	private class AddFriend extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... carnetNumber)
		{
			String result;
			try
			{
				result = Utility.addFriend(mClient, carnetNumber[0]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = "";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Checks run in order on substrings of the reply: "no_friend", then "exist", then
			// "success". A reply holding both "exist" and "success" reports the already-friends
			// message, and a reply matching none, or the empty string left by an IOException,
			// gives the generic error.
			if(result.contains("no_friend"))
				Utility.inform(getContext(), R.string.str_friends_noexist, Toast.LENGTH_SHORT);
			else if(result.contains("exist"))
				Utility.inform(getContext(), R.string.str_friends_already, Toast.LENGTH_SHORT);
			else if(!result.isEmpty() && result.contains("success"))
				Utility.inform(getContext(), R.string.str_friends_requestsent, Toast.LENGTH_SHORT);
			else Utility.inform(getContext(), R.string.str_friends_error, Toast.LENGTH_SHORT);

			super.onPostExecute(result);
		}
	}

	private class ConfirmFriend extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... carnetNumber)
		{
			String result;
			try
			{
				result = Utility.confirmFriend(mClient, carnetNumber[0]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = "";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// On success the whole screen is cleared and rebuilt from the server's lists, so both
			// sections reflect the confirmation.
			if(!result.isEmpty() && result.contains("success"))
			{
				unload();
				load(false);
			}
			else Utility.inform(getContext(), R.string.str_friends_error, Toast.LENGTH_SHORT);

			super.onPostExecute(result);
		}
	}

	private class RemoveFriend extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... carnetNumber)
		{
			String result;
			try
			{
				result = Utility.removeFriend(mClient, carnetNumber[0]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = "";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// On failure the server's reply text is shown as is when there is one; only an empty
			// reply, as after an IOException, falls back to str_friends_error.
			if(!result.isEmpty() && result.contains("success"))
			{
				unload();
				load(false);
			}
			else Utility.inform(getContext(), result.isEmpty() ? getContext().getString(R.string.str_friends_error) : result, Toast.LENGTH_SHORT);

			super.onPostExecute(result);
		}
	}
}
