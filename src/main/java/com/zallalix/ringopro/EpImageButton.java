/*
 * An ImageButton with only the three standard view constructors, each passing straight through to
 * ImageButton's.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class EpImageButton extends ImageButton {

	public EpImageButton(Context context) {
		super(context);
	}

	public EpImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EpImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
