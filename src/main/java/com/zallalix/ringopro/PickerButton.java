/*
 * A Button subclass whose two constructors each run the same initialise step after the superclass
 * constructor has finished.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PickerButton extends Button 
{
	public PickerButton(Context context) 
	{
		super(context);
		initialise( context );
	}
	 
	public PickerButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialise( context );
	}
	private void initialise( Context context )
	{
	}
}
