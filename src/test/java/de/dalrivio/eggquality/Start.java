/*
 * Launches the app's start screen in a native-graphics Robolectric run, prints the labels in its
 * view tree and renders the window into a PNG. The launcher intent supplies a class name, which is
 * loaded by reflection and taken through the full activity lifecycle. That gives the views a
 * laid-out size before they are drawn.
 */
package de.dalrivio.eggquality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the Android host: the launcher activity
 * that the manifest names, looked up through the package manager. Prints what the first screen
 * shows and saves it as target/start.png. Not part of the test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher entry comes from the manifest, so the test follows whichever activity the
        // manifest names rather than a fixed class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The decor view covers the whole window, including the action bar, not only the content
        // layout.
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + intent.getComponent().getClassName() + ":");
        print(root);
        // The bitmap takes its size from the decor view, which setup() has already measured and
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * A TextView with text prints that text; any other view, or a TextView with empty text, prints
     * its content description when one is set, so image views show up by their description.
     */
    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        else if (view.getContentDescription() != null)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        // Children are visited depth-first in index order, so the output follows the view
        // hierarchy.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
