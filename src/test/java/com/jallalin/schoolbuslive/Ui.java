/*
 * Helpers for the tests and Start. waitFor polls a condition every 20 ms while idling the main
 * looper and fails after 20 seconds. screen walks the visible view tree and gathers the texts
 * shown. screenshot lays the window out at its current size and saves a PNG under target/screens.
 */
package com.jallalin.schoolbuslive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Drives the main looper while the app's background tasks run, and reads what a screen shows. */
final class Ui {

    /**
     * The condition is checked before each idle, so a condition already true costs only the final
     * idle.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Runs work posted to the main thread, such as results handed back by background
            // tasks; the sleep gives those tasks time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs what the last round posted, even when done held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown views, one a line. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView textView = (TextView) view;
            // As drawn: a password shows as dots.
            text.append(textView.getTransformationMethod() == null ? textView.getText()
                    : textView.getTransformationMethod().getTransformation(textView.getText(), textView)).append('\n');
        }
        // A spinner with a selection adds that item and its children are not walked, so the item
        // is not listed twice; without one it is walked as a ViewGroup.
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null)
            text.append(((Spinner) view).getSelectedItem()).append('\n');
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // createBitmap rejects zero sizes, so a window with no size still gives a 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
