/*
 * Robolectric tests check three view set-ups, each building its own Activity so that no state is
 * shared between tests. AspectRatioImageView is measured against a 100 by 50 drawable, so one
 * measured side must come out at twice or half the other. DetachingRecyclerView is attached to a
 * live content view and removed again, and must have dropped its adapter afterwards. The Glide
 * test reads a non-public getter by reflection to see which decode format the manifest
 * configuration set.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Builds an AspectRatioImageView with the given aspectMode attribute and a drawable whose
     * intrinsic size is 100 by 50, a 2:1 ratio, then measures it once with the given specs.
     */
    private static AspectRatioImageView measured(String mode, int widthSpec, int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesOneSideFromTheOther() {
        // The width is fixed at 300, so a 2:1 ratio gives 300 / 2 = 150 for the height, well
        // inside the 1000 AT_MOST limit.
        AspectRatioImageView tall = measured("heightFromWidth",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, tall.getMeasuredWidth());
        assertEquals(150, tall.getMeasuredHeight());
        // The height is fixed at 200, so the same ratio gives 200 * 2 = 400 for the width.
        AspectRatioImageView wide = measured("widthFromHeight",
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(400, wide.getMeasuredWidth());
        assertEquals(200, wide.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter has no items, so the RecyclerView never asks it to create a view holder, and
        // the null returned there is never used.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 0; }
        });
        // Root is the content view of an activity that has been set up, so adding the recycler
        // attaches it to a window and removing it detaches it.
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glidePicksUpGlideConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredMethod throws NoSuchMethodException if Glide has no method by this name.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
