/*
 * Image button holding two drawable resource ids and a boolean state; setToggle stores the state
 * and shows whichever id matches it.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.util.AttributeSet;

public class EpToggleButton extends EpImageButton {
	
	int onDrawable;
	int offDrawable;
	private boolean mToggle;

	public EpToggleButton(Context context) {
		super(context);
		initialise(context);
	}

	public EpToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise(context);
	}

	public EpToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise(context);
	}

	private void initialise(Context context)
	{
		
	}
	
	/**
	 * Only stores the ids; the shown image changes on the next setToggle call, and both ids stay 0
	 * until this runs.
	 */
	public void SetDrawables(int onDrawable, int offDrawable)
	{
		this.onDrawable = onDrawable;
		this.offDrawable = offDrawable;		
	}
	
	public void setToggle(boolean t)
	{
		mToggle = t;
		if(mToggle) {
			setImageResource(onDrawable);
		}
		else {
			setImageResource(offDrawable);
		}
	}
}
