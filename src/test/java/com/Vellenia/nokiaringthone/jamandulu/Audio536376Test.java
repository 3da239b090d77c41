/*
 * Ties the Soft Tones screen to the shared ScreenJobs tests (class, title, eight tracks, not
 * expandable) and runs the shared manager checks on its playlist manager.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio536376Test extends ScreenJobs {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio536376.class;
    }

    @Override
    String title() {
        return "Soft Tones";
    }

    @Override
    List<String> tracks() {
        return Arrays.asList("Calm", "Breeze", "Drop", "Glow", "Hum", "Mist", "Ripple", "Wave");
    }

    @Override
    boolean expandable() {
        return false;
    }

    @Test
    public void itsManagerAnswersLoadExpandAndSave() throws Exception {
        // This manager's setter is setCurrentPlaylist, so that method reference is the one handed
        // to the shared check.
        theManagerAnswersLoadExpandAndSave(Audio536376_PlaylistManager::setCurrentPlaylist);
    }
}
