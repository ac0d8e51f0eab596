/*
 * Drives the app for a person to read rather than asserting anything: time passes in tenth-second
 * steps so loaded content can arrive, then the screen is dumped as a depth-first walk of the view
 * tree that prints only visible text and loaded images.
 */
package com.garrivia.chickenfree;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host here, from MainActivity (with -Dtarget=.. as the
 * "target" extra), runs it for a few seconds and prints what the screen shows; on the welcome
 * slide it then taps "Get started" and prints the screen again. Run by the README's start command.
 */
public class Start extends AppTest {

    @Test
    public void start() throws InterruptedException {
        start(System.getProperty("target"));
        runFor(3);
        print();
        // The label is found by the app's own get_started string, so the lookup follows the
        // current language; when nothing matches, the tap and the second dump are skipped.
        TextView getStarted = text(activity.getWindow().getDecorView(), activity.getString(R.string.get_started));
        if (getStarted != null) {
            System.out.println("\n> tap \"" + getStarted.getText() + "\"");
            ((View) getStarted.getParent()).performClick();
            runFor(3);
            print();
        }
    }

    /** Runs the main looper for about that many seconds while background work goes on. */
    private static void runFor(int seconds) throws InterruptedException {
        // Each second is ten rounds of a real 100 ms sleep, which gives background threads time,
        // followed by run(100); so runFor(3) makes 30 rounds.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            run(100);
        }
    }

    private void print() {
        System.out.println("=== screen: " + activity.getResources().getResourceEntryName(destination()));
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Checked before ViewGroup so that only the current slide, fetched through page(), is
        // printed rather than every page the pager holds as a child.
        if (view instanceof ViewPager) {
            System.out.println("[slide " + ((ViewPager) view).getCurrentItem() + "]");
            print(page(((ViewPager) view).getCurrentItem()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("[image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight() + " loaded]");
        }
    }
}
