/*
 * Drives MainActivity from a terminal by running one JUnit test under Robolectric. main runs
 * Session, which builds the activity and prints what shows. It then reads button labels from
 * standard input, taps the match and prints again until input ends. print, tap and texts all walk
 * the list from views, which puts the latest showing dialog's views ahead of the activity's, so a
 * dialog button wins over a screen button with the same label. MainActivityTest also reads and
 * presses the UI through tap, texts and views.
 */
package com.velsanor.aitongzhiye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as Android would, with Robolectric as the host. It prints each screen and
 * taps the buttons that standard input names, one label a line.
 */
public class Launch {
    public static void main(String[] args) {
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment that
        // a plain main lacks; each failure's trace goes to standard error, and the exit code is 1
        // if anything failed, 0 otherwise.
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test public void run() throws Exception {
            // setup() takes the activity through create, start, post-create, resume and visible,
            // so the first print sees the opening screen as a user would.
            Activity activity =
                Robolectric.buildActivity(MainActivity.class).setup().get();
            print(activity);
            BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String label = line.trim();
                // Blank lines are skipped without printing a screen, so spacing in a script of
                // labels changes nothing.
                if (label.isEmpty()) continue;
                System.out.println("> " + label);
                // A label that matches nothing still reprints the screen after its message, so
                // each non-blank line yields one screen after its echo.
                if (!tap(activity, label)) {
                    System.out.println("No button reads \"" + label + "\".");
                }
                print(activity);
            }
        }
    }

    static void print(Activity activity) {
        System.out.println("----");
        // A finishing activity may still hold its views, so only a note prints in place of them.
        if (activity.isFinishing()) {
            System.out.println("(the activity has finished)");
            return;
        }
        // collect only adds WebViews and TextViews with text, so the last branch's cast holds;
        // Button is tested before it because Button extends TextView.
        for (View view : views(activity)) {
            if (view instanceof WebView) {
                // The page is not rendered here, so a WebView shows as the URL Robolectric's
                // shadow recorded as last loaded.
                System.out.println("[WebView] "
                    + shadowOf((WebView) view).getLastLoadedUrl());
            } else if (view instanceof Button) {
                System.out.println("[" + ((Button) view).getText() + "]");
            } else {
                System.out.println(((TextView) view).getText());
            }
        }
    }

    /** Taps the button with this label, in the showing dialog first, then on the screen. */
    static boolean tap(Activity activity, String label) {
        for (View view : views(activity)) {
            // The first match in views order wins, so a showing dialog's button is pressed before
            // any screen button of the same label.
            if (view instanceof Button
                    && label.contentEquals(((Button) view).getText())) {
                view.performClick();
                // Idling the main looper runs what the click posted before the caller reads the
                // screen again.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** The texts that show, each a line, the showing dialog's first. */
    static String texts(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (View view : views(activity)) {
            // Buttons are TextViews, so their labels appear here too, while WebViews add nothing;
            // a dialog's lines come first, which lets a test check a dialog with startsWith.
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** The shown texts, buttons and WebViews of the showing dialog, then of the activity. */
    static List<View> views(Activity activity) {
        List<View> found = new ArrayList<>();
        // The latest dialog may already be dismissed, so isShowing decides whether its views
        // count; older dialogs are never looked at.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), found);
        }
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        // A hidden view ends the walk for its whole subtree; GONE and INVISIBLE both count as
        // hidden.
        if (view.getVisibility() != View.VISIBLE) return;
        // WebView is itself a ViewGroup, so it is checked first and its children are never walked;
        // a TextView with empty text and any other leaf view are dropped.
        if (view instanceof WebView) {
            found.add(view);
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) found.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }
}
