/*
 * Launches MainActivity from a launcher intent under Robolectric and prints the latest toast, the
 * activity it opened and each button on its first screen, asserting nothing. It needs an activity
 * to have been opened, as happens without the overlay permission; otherwise getNextStartedActivity
 * returns null and reading its action throws.
 */
package com.zaltetec.crackedscreen3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the phone's launcher does, with Robolectric as the phone, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened: " + opened.getAction() + " " + opened.getData());
        // The first child of the content view is taken as the intro screen, and each of its
        // children is read as a TextView.
        ViewGroup intro = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < intro.getChildCount(); i++) {
            System.out.println("Button: " + ((TextView) intro.getChildAt(i)).getText());
        }
    }
}
