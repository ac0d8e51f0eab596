/*
 * Base for the Robolectric tests. It starts MainActivity with a chosen intent and drives the main
 * looper on its paused clock while requests to BackendStandIn run on other threads. It also finds
 * views on the onboarding pager. The helpers build on each other: pickAndNext calls toChips, which
 * taps page 0 and waits for page 1, and text searches a view tree for a shown TextView. After each
 * test the backend goes back to its default catalogue.
 */
package com.garrivia.chickenfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.garrivia.chickenfree.Activities.MainActivity;
import com.garrivia.chickenfree.MainFragments.OnboardingSlideFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.BackendStandIn;

/** Starts MainActivity as the app does, against the server stand-in, and reads the screen. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    /**
     * Set by start and read by the helpers; each start replaces it.
     */
    protected MainActivity activity;
    /**
     * The network saved when going offline, so that going online can restore it.
     */
    private NetworkInfo network;

    @After
    public void useDefaultCatalogue() {
        BackendStandIn.useDefaultCatalogue();
    }

    protected MainActivity start(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible; the extra 100 ms
        // lets posted work run.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        run(100);
        return activity;
    }

    protected MainActivity start(String target) {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("target", target));
    }

    /** Runs the main looper for that long, on its own clock, while background work goes on. */
    protected static void run(int millis) {
        // Steps of 50 ms: run(100) idles twice, and run(120) idles three times for 150 ms.
        for (int i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, each with 20 ms of real sleep for background threads and 50 ms of
        // looper time, so at most about 4 s of real time and 10 s of looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            run(50);
        }
        // Checked once more, so a condition that became true on the last pass still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    protected static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // Same file name and mode that BaseValues opens, so the tests read and write the app's own
        // settings.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    protected void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved on going offline so that online(true) puts the same network back.
        if (!online) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    protected int destination() {
        // Id of the destination the nav host shows now.
        return NavHostFragment.findNavController(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getCurrentDestination().getId();
    }

    protected OnboardingSlideFragment onboarding() {
        // The cast fails with ClassCastException when a fragment other than the onboarding is on
        // screen.
        return (OnboardingSlideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The pager's page at that position (Robolectric draws nothing, so the pager never scrolls). */
    protected View page(int position) {
        ViewGroup pager = onboarding().viewPager;
        // Pages are told apart by layout position: page n has its left edge at n times the pager
        // width, for example page 2 at 2160 px in a 1080 px wide pager. The result is null when
        // that page is not laid out.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    protected static TextView text(View view, String text) {
        // Depth-first, matching only shown views, so text on hidden pages or in dismissed
        // snackbars does not count.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected String hint() {
        // subheader1 on the chip page holds the pick hint, such as "Please select 2 more".
        return ((TextView) page(1).findViewById(R.id.subheader1)).getText().toString();
    }

    /** Taps "Get started" and waits for the chip slide. */
    protected void toChips() throws InterruptedException {
        page(0).findViewById(R.id.cardSingleList).performClick();
        // Waits until the current item is 1 and page 1 can also be found.
        runUntil(() -> onboarding().viewPager.getCurrentItem() == 1 && page(1) != null);
    }

    protected void tapChip(String name) {
        ((View) text(page(1), name).getParent()).performClick();
        run(50);
    }

    /** Picks three chips and taps "Next". */
    protected void pickAndNext() throws InterruptedException {
        toChips();
        // Three picks meet the minimum of 3 that the default catalogue asks for.
        for (String name : new String[]{"Vegan", "Keto", "Thai"}) {
            tapChip(name);
        }
        page(1).findViewById(R.id.cardSingleList).performClick();
        // The 600 ms gives the page switch time to finish.
        run(600);
    }
}
