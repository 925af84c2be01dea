/*
 * Spinner subclass with no behaviour of its own: each constructor defers to Spinner, and the one-
 * and two-argument forms then run a setup hook.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class EpSpinner  extends Spinner {

	public EpSpinner(Context context) {
		super(context);
		initialise(context);
	}

	public EpSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise(context);
	}

	public EpSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initialise(Context context)
	{
	}
}
