/*
 * Drives the real screens instead of asserting anything. Each launcher row is clicked, the
 * activity intent that click started is read back, and that activity is opened through Host so its
 * service requests are handed over. The screen's playlist rows are printed and a PNG of it is
 * saved. Host binds one AudioService instance, so every screen opened in the loop shares the same
 * player. The target/ directory has to exist already, because FileOutputStream does not create
 * missing directories.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app in Robolectric, its host here (the README's start command; not one of the tests):
 * opens the launcher and each screen it lists, prints each screen's title and rows, and writes a
 * picture of each to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(android.R.id.list);
        shoot(launcher, "target/launcher.png");
        // One pass per launcher row, in list order.
        for (int i = 0; i < screens.getCount(); i++) {
            shadowOf(screens).performItemClick(i);
            // The click only records the intent, so the activity is rebuilt by its class name with
            // that same intent and its extras.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Activity screen = host.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
            // A second drain hands over any service intents that came in after open's own pass; it
            // does nothing if none are queued.
            host.runStartedServices();
            System.out.println("== " + screen.getTitle());
            // Each listed screen is taken to have R.id.recycler backed by a PlaylistAdapter; a
            // screen without one fails the cast.
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            for (int row = 0; row < rows.getItemCount(); row++) {
                // Rows are printed as title and description, in adapter order.
                AudioItem item = (AudioItem) rows.getItem(row);
                System.out.println("  " + item.title + " - " + item.description);
            }
            String picture = "target/" + screen.getClass().getSimpleName() + ".png";
            shoot(screen, picture);
            System.out.println("  (" + picture + ")");
        }
    }

    /**
     * Draws the whole window decor at its laid-out size; a view that was never measured has zero
     * size, and Bitmap.createBitmap rejects that.
     */
    private static void shoot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
