/*
 * Ties the Alerts screen to the shared ScreenJobs tests: its class, title, eight track names in
 * list order, and an expandable list.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio536375Test extends ScreenJobs {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio536375.class;
    }

    @Override
    String title() {
        return "Alerts";
    }

    @Override
    List<String> tracks() {
        return Arrays.asList("Alert", "Warning", "Notice", "Reminder", "Knock", "Tick", "Tock", "Tap");
    }

    @Override
    boolean expandable() {
        return true;
    }
}
