/*
 * Robolectric tests of the launcher, MainActivity. The first prints the action bar title and every
 * list entry, checks that there are six entries with the About screen's title last, and renders
 * the window into a PNG. The second clicks each row in turn and checks two things. The started
 * intent must name the class from the activity_000_classes array under the app's package. Once
 * that screen is built from the intent, Home must start MainActivity and finish the screen.
 */
package com.mivorio.dev94720.app323790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** The launcher lists the six screens, opens the one tapped, and Up comes back to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    /** The README's start: prints the launcher's texts and writes target/launcher.png. */
    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        System.out.println("Launcher: " + launcher.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + list.getAdapter().getItem(i));
        assertEquals(6, list.getAdapter().getCount());
        // Index 5 is the sixth and last entry, so the About screen's title must close the list.
        assertEquals(launcher.getString(R.string.About32681_activity_title), list.getAdapter().getItem(5));

        View root = launcher.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 480 by 800, so the view tree's size
        // matches the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there or
        // FileOutputStream throws.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void eachEntryOpensItsScreenAndUpReturns() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Position i is also passed as the row id, and no row view is given to the list's item
            // click listener.
            list.performItemClick(null, i, i);
            // Robolectric records started activities instead of launching them, so the intent is
            // read back from the shadow.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            // Each array entry is a class name relative to the package, joined with a dot.
            assertEquals(launcher.getPackageName() + "." + classes[i], opened.getComponent().getClassName());

            // The screen is built from the recorded intent, so it receives the same extras the
            // launcher sent.
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup();
            // android.R.id.home is the Up item; the screen must handle it and return true.
            assertTrue(screen.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.get().isFinishing());
            // Each screen is run down to destroy before the next row is clicked.
            screen.pause().stop().destroy();
        }
    }
}
