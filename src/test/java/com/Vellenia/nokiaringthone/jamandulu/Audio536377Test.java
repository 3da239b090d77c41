/*
 * Ties the Digital screen to the shared ScreenJobs tests: its class, title, eight track names in
 * list order, and an expandable list.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio536377Test extends ScreenJobs {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio536377.class;
    }

    @Override
    String title() {
        return "Digital";
    }

    @Override
    List<String> tracks() {
        return Arrays.asList("Pulse", "Sweep", "Scan", "Beam", "Grid", "Bit", "Byte", "Flip");
    }

    @Override
    boolean expandable() {
        return true;
    }
}
