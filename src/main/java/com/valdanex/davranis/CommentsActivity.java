/*
 * Lets the user read and add text comments, then returns the full list to the caller on back
 * press. Starting comments come as a string list in the launching intent's extras under
 * KEY_COMMENTS. Each added comment goes both into mComments and into the CommentsArea view, and
 * the list that is returned is read back from that view.
 */
package com.valdanex.davranis;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

public class CommentsActivity extends Activity {
	public final static String KEY_COMMENTS = "Key_Comments_Comments";
	
	/**
	 * Set to an empty list in onCreate so the add button works when no extras are passed;
	 * loadData(Bundle) then replaces it with the list from the intent.
	 */
	public ArrayList<String> mComments = null;
	private CommentsArea mCommentsArea = null;
	private EditText mEditComment = null;
	private Button mBtnAddComment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		
		mComments = new ArrayList<String>();
		 
		mCommentsArea = (CommentsArea) findViewById(R.id.comments_commentsarea);
		mEditComment = (EditText) findViewById(R.id.comments_edittext_comment);
		mBtnAddComment = (Button) findViewById(R.id.comments_btn_addcomment);
		
		// The three views must be looked up first, since both of these calls use them.
		setupListener();
		loadData();
	}
	
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("Key_DriveResult_Comments", mCommentsArea.getStringComments());
		// The result must be set before super.onBackPressed(), which finishes the activity; the
		// caller has to read it under the literal key "Key_DriveResult_Comments", not
		// KEY_COMMENTS.
		setResult(RESULT_OK, data);
		
		super.onBackPressed();
	}
	
	private void loadData(Bundle bundle) {
		mComments = bundle.getStringArrayList(KEY_COMMENTS);
		mCommentsArea.addComments(mComments);
	}
	
	private void loadData() {
		Intent i = getIntent();
		
		if (i.getExtras() != null)
			loadData(i.getExtras());
	}
	
	private void setupListener() {
		mBtnAddComment.setOnClickListener(new AddCommentListener());
	}
	
	
	class AddCommentListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Blank input is ignored, so no empty comments are added.
			if (!mEditComment.getText().toString().isEmpty()) {
				mComments.add(mEditComment.getText().toString());
				mCommentsArea.addComment(mEditComment.getText().toString());
				mEditComment.setText("");
			}
		}
	}
	
}
