/*
 * Starts the launcher screen under Robolectric with native graphics, lays out its window at
 * 1080×1920 and prints the toolbar title, the row titles and the state of the play controls. It
 * then draws the window into a bitmap and writes it as a PNG to target/screen.png.
 */
package com.rennono.zombiesounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: creates the application and the launcher screen under Robolectric, prints
 * what the screen shows and saves it as target/screen.png. Run with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        Audio115001 screen = new Host().startScreen();
        View decor = screen.getWindow().getDecorView();
        // Exact specs give the window a fixed phone-sized frame. Without measure and layout, views
        // have zero size and the list has no row children to print.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);

        System.out.println("Toolbar: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows that fit in the laid-out height exist as children, so this prints the visible
        // rows only.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  row: " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());
        System.out.println("Controls: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText()
                + "  play " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", pause " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        // A bitmap of the same 1080×1920 size as the layout, with 8 bits per ARGB channel.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
