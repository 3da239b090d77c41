/*
 * Ties the Bells and Whistles screen to the shared ScreenJobs tests: its class, title, eight track
 * names in list order, and an expandable list.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio536373Test extends ScreenJobs {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio536373.class;
    }

    @Override
    String title() {
        return "Bells and Whistles";
    }

    @Override
    List<String> tracks() {
        return Arrays.asList("Bell", "Buzz", "Gong", "Horn", "Whistle", "Trill", "Ding", "Ping");
    }

    @Override
    boolean expandable() {
        return true;
    }
}
