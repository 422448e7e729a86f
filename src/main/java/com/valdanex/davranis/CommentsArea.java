/*
 * Vertical layout that shows each comment as a padded, gray TextView and keeps those views in
 * insertion order so their texts can be read back as strings. New views go at the bottom, or at
 * the top while isInverted is set.
 */
package com.valdanex.davranis;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CommentsArea extends LinearLayout {
	/**
	 * Cached copies of the WRAP_CONTENT and MATCH_PARENT constants, filled in by init, which every
	 * constructor calls.
	 */
	public int lWrap = 0, lFill = 0;
	public boolean isInverted = false;
	
	/**
	 * Always in the order the comments were added, even when they are displayed newest first.
	 */
	private List<TextView> mComments = null;
	
	
	public CommentsArea(Context context) {
		super(context);
		init();
	}
	public CommentsArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public CommentsArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void init() {
		lWrap = LayoutParams.WRAP_CONTENT;
		lFill = LayoutParams.MATCH_PARENT;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(lFill, lFill));
		setPadding(30, 0, 30, 0);
		
		mComments = new ArrayList<TextView>();
	}
	
	public void addComment(String comment) {
		TextView t = new TextView(getContext());
		t.setText(comment);
		t.setTextColor(Color.DKGRAY);
		t.setBackgroundResource(R.drawable.textview_background);
		
		t.setPadding(30, 10, 30, 20);
		
		mComments.add(t);
		
		// Inverted mode inserts at index 0, so adding "A" then "B" shows B above A, while
		// getStringComments still returns [A, B]. setInverted only affects comments added after it
		// is called.
		if (!isInverted)
			this.addView(t, new LayoutParams(lFill, lWrap));
		else
			this.addView(t, 0, new LayoutParams(lFill, lWrap));
		
	}
	
	ArrayList<String> getStringComments() {
		ArrayList<String> comments = new ArrayList<String>();
		for (int i = 0; i < mComments.size(); ++i)
			comments.add(mComments.get(i).getText().toString());
		
		return comments;
	}
	
	public void addComments(ArrayList<String> comments) {
		if (!comments.isEmpty()) {
			for (int i = 0; i < comments.size(); ++i) {
				addComment(comments.get(i));
			}
		}
	}
	
	public void setInverted(boolean isInverted) {
		this.isInverted = isInverted;
	}
}
