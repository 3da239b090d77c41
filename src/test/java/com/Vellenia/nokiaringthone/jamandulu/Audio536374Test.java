/*
 * Ties the Retro Beeps screen to the shared ScreenJobs tests (class, title, eight tracks, not
 * expandable) and runs the shared manager checks on its playlist manager.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio536374Test extends ScreenJobs {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio536374.class;
    }

    @Override
    String title() {
        return "Retro Beeps";
    }

    @Override
    List<String> tracks() {
        return Arrays.asList("Blip", "Zap", "Laser", "Coin", "Jump", "Power Up", "Bonus", "Game Over");
    }

    @Override
    boolean expandable() {
        return false;
    }

    @Test
    public void itsManagerAnswersLoadExpandAndSave() throws Exception {
        // The setter is passed as a method reference, because this manager names it setPlaylist
        // while Audio536376's names it setCurrentPlaylist.
        theManagerAnswersLoadExpandAndSave(Audio536374_PlaylistManager::setPlaylist);
    }
}
