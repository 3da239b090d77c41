package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;

import android.app.Activity;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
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

    @Test
    public void refreshFromTheOptionsMenuExpandsTheListAgain() {
        Activity screen = open();
        host.handedOver.clear();
        choose(screen, R.id.refresh);
        assertEquals(Audio536373_PlaylistManager.class.getName(), host.handedOver.get(0).getComponent().getClassName());
        assertTrue(host.handedOver.get(0).getAction().endsWith(".EXPAND"));
        assertEquals(8, list(screen).getAdapter().getItemCount());
        assertNull(menu(screen).findItem(R.id.refresh).getActionView());
    }
}
