/*
 * An activity that, as shown, only runs the base creation step.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.os.Bundle;

public class ContactEditor extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
 }
