/*
 * Each test starts the activity through AppTest's start and then checks one piece of first-run
 * behaviour through the activity's views, action bar, navigation destination and saved
 * preferences.
 */
package com.garrivia.chickenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

/** The first start, the language, the in-app web page and back. */
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTheWelcomeSlideFullScreenWithItsImage() throws InterruptedException {
        // The cast selects the String overload of start; null passes no target, so the app opens
        // as on a first start.
        start((String) null);
        assertEquals(R.id.onboarding, destination());
        assertEquals(0, onboarding().viewPager.getCurrentItem());
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        assertEquals(View.GONE, activity.floatingButton.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("Chicken Free", ((TextView) page(0).findViewById(R.id.cookbooktxt)).getText().toString());
        ImageView image = page(0).findViewById(R.id.largeImg);
        // The drawable arrives after start, so runUntil keeps the looper going until it is set,
        // and only then is its size read.
        runUntil(() -> image.getDrawable() != null);
        assertEquals(96, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void savedLanguageIsApplied() {
        prefs().edit().putString("lang", "fr").commit();
        start((String) null);
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void termsOfUseOpenInTheInAppWebPage() {
        start((String) null);
        page(0).findViewById(R.id.textSmall1).performClick();
        // The click's navigation is processed on the main looper, which run(100) drives before the
        // destination is checked.
        run(100);
        assertEquals(R.id.webPage, destination());
        // The web page is the view of the nav host's primary child fragment, reached through its
        // child fragment manager.
        WebView webView = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().getView();
        String url = shadowOf(webView).getLastLoadedUrl();
        assertNotNull(url);
        // The url doubles as the failure message, and only the prefix up to uid= is checked.
        assertTrue(url, url.startsWith("http://recipes.example/openurl/http://recipes.example/terms.php?lang=en&uid="));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Terms of use", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void backOnTheOnboardingFinishes() {
        start((String) null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
