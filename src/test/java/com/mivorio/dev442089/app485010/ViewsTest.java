/*
 * Tests three of the app's pieces. AspectRatioImageView is measured with a 2:1 drawable under
 * several constraints, with a width ratio capped by a named ancestor. DetachingRecyclerView must
 * drop its adapter once it is removed from its window. Glide must pick up the app's module from
 * the manifest. view builds the image view from an attribute set holding the adjust flags and,
 * when a width ratio is given, the ancestor with id ratio_parent_test.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    private static AspectRatioImageView view(Activity activity, String adjust, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            // The ratio parent is named by id and need not be the view's direct parent.
            attrs.addAttribute(R.attr.ratio_parent, "@id/ratio_parent_test");
            attrs.addAttribute(R.attr.width_ratio, widthRatio);
        }
        return new AspectRatioImageView(activity, attrs.build());
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawable() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView both = view(activity, "width|height", null);
        both.setImageDrawable(drawable(200, 100));
        both.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // With a 200 by 100 drawable and room of at most 400 by 500, the view takes the full 400
        // width and half of it, 200, as height.
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        AspectRatioImageView height = view(activity, "height", null);
        height.setImageDrawable(drawable(200, 100));
        height.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        // Only the height is given, exactly 150, and the width follows from 2:1: 300, within the
        // 400 allowed.
        assertEquals(300, height.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.ratio_parent_test);
        // The ancestor is never measured, so the 300 that caps the image can only come from these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        FrameLayout middle = new FrameLayout(activity);
        // The middle layout puts the image one level below the ancestor, so the lookup has to
        // climb past its direct parent.
        ancestor.addView(middle);
        AspectRatioImageView image = view(activity, "width|height", "0.5");
        image.setImageDrawable(drawable(200, 100));
        middle.addView(image);

        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));

        // The width is capped at 0.5 of the ancestor's 300, giving 150 instead of 400, and the
        // height follows the ratio: 75.
        assertEquals(150, image.getMeasuredWidth());
        assertEquals(75, image.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        DetachingRecyclerView list = new DetachingRecyclerView(activity, attrs);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 1; }
        });
        FrameLayout root = new FrameLayout(activity);
        // Attached to the activity's window first, so removing the list below is a real detach.
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());

        root.removeView(list);

        // Removal from an attached parent has cleared the adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndAppliesIt() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field of Glide, so the format in use is read by reflection.
        java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Enum constants are compared by identity.
        assertTrue(format.get(glide) == DecodeFormat.PREFER_ARGB_8888);
    }
}
