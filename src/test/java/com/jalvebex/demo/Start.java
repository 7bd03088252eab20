/*
 * Runs MainActivity's startup on empty preferences, which opens the privacy dialog, and prints the
 * dialog's title and body. It asserts nothing, so it fails only if startup or the view lookups
 * throw.
 */
package com.jalvebex.demo;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity under Robolectric as a device would and prints what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Null if no dialog opened, which would make the next line throw a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(((TextView) dialog.findViewById(R.id.tv_title)).getText());
        System.out.println(((TextView) dialog.findViewById(R.id.tv_content)).getText());
    }
}
