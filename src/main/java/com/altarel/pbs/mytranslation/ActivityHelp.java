/*
 * Sets the about screen's content from the help layout when the activity is created.
 */
package com.altarel.pbs.mytranslation;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The about screen.
 */
public class ActivityHelp extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
