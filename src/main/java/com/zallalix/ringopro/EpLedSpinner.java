package com.zallalix.ringopro;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

// A spinner whose frame is tinted with the LED colour it shows
public class EpLedSpinner extends EpSpinner {

	public EpLedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int rgb) {
		// mutate() so the tint stays off the other spinners sharing the drawable
		getBackground().mutate().setColorFilter(rgb, PorterDuff.Mode.MULTIPLY);
	}
}
