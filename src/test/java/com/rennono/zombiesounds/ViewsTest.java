/*
 * Checks under Robolectric how AspectRatioImageView sizes itself and that
 * AndromoPreferencesFragment attaches with an empty list. Each sizing case builds the view from
 * attributes, places it in a 400x400 FrameLayout carrying the music_controls id, measures it with
 * exact specs, and compares the result as a "WxH" string. The fragment case adds the fragment to a
 * themed FragmentActivity and reads its list.
 */
package com.rennono.zombiesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two views the app offers to layouts: AspectRatioImageView and AndromoPreferencesFragment. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * With widthRatio null, neither the ratio nor the parentId attribute is set. Otherwise
     * parentId names the id given to the FrameLayout below, so the view has a matching ancestor.
     */
    private AspectRatioImageView measured(String adjust, String widthRatio, Drawable image, int width, int height)
    {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null)
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@id/music_controls");
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(image);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.music_controls);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    private Drawable image()
    {
        // The 200x100 bitmap gives a 2:1 intrinsic ratio, which every expected size below depends
        // on.
        return new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
    }

    private static String size(View view)
    {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewKeepsItsImagesRatio()
    {
        // Confirms the drawable is not density-scaled, so the 2:1 numbers hold.
        assertEquals(200, image().getIntrinsicWidth());
        // A width of 300 at 2:1 gives a height of 150.
        assertEquals("300x150", size(measured("width|height", null, image(), 300, 300)));
        assertEquals("300x150", size(measured("width", null, image(), 300, 300)));
        // A height held at 100 at 2:1 gives a width of 200.
        assertEquals("200x100", size(measured("height", null, image(), 300, 100)));
        // The expected width of 200 is 0.5 times the parent's 400, and 2:1 then gives 100.
        assertEquals("200x100", size(measured("width|height", "0.5", image(), 300, 300)));
        // A ColorDrawable reports -1 intrinsic size, and the exact 300x300 spec stays unchanged.
        assertEquals("300x300", size(measured("width|height", null, new ColorDrawable(0xff000000), 300, 300)));

        // No ancestor has the parent id: the walk ends at the window's root and the spec is kept.
        AspectRatioImageView orphan = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/music_controls").build());
        orphan.setImageDrawable(image());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(orphan);
        orphan.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals("300x150", size(orphan));
    }

    @Test
    public void preferencesFragmentShowsAnEmptyList()
    {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is set before the fragment is added, so the fragment inflates under it.
        host.setTheme(R.style.AppTheme);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getListView();
        assertNotNull(list);
        // A null adapter is counted as zero items.
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
    }
}
