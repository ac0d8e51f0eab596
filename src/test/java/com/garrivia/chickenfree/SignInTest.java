/*
 * Tests the sign-in page reached after the chips, and the sign-up mode opened with target
 * "signup". Google sign-in is simulated by answering the account chooser the activity started with
 * a made-up account name; Facebook is not exercised.
 */
package com.garrivia.chickenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sign-in slide, its skip, and sign-up mode. */
public class SignInTest extends AppTest {

    private String prompt() {
        return activity.getString(R.string.sign_in_prompt);
    }

    /** Taps the Google card and picks an account in the chooser. */
    private void signInWithGoogle(View page) {
        page.findViewById(R.id.cardGoogle).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The first account type the chooser was allowed must be Google's.
        assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")[0]);
        // Feeds the answer back through onActivityResult, as the system would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "cook@example.com"));
        run(50);
    }

    private void assertOnboardingCompleted() {
        // Completion writes the flag, finishes the activity, and starts a new one with target
        // "none".
        assertTrue(prefs().getBoolean("onboarding", false));
        assertTrue(activity.isFinishing());
        assertEquals("none", shadowOf(activity).getNextStartedActivity().getStringExtra("target"));
    }

    @Test
    public void signInSlidePromptsOnceAndGoogleCompletesTheOnboarding() throws InterruptedException {
        start((String) null);
        pickAndNext();
        // The sign-in prompt snackbar appears when the page first opens.
        assertNotNull(text(activity.coordinatorLayout, prompt()));
        run(4000);
        // After the prompt has timed out, leaving the page and coming back must not show it again.
        onboarding().viewPager.setCurrentItem(1);
        onboarding().viewPager.setCurrentItem(2);
        run(100);
        assertNull(text(activity.coordinatorLayout, prompt()));
        signInWithGoogle(page(2));
        assertOnboardingCompleted();
    }

    @Test
    public void skipAsksFirstThenRestartsOnHome() throws InterruptedException {
        start((String) null);
        pickAndNext();
        page(2).findViewById(R.id.textSmall2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels: the page stays and the flag is not written at all.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        assertFalse(dialog.isShowing());
        assertEquals(2, onboarding().viewPager.getCurrentItem());
        // contains rather than getBoolean, so a stored false would also fail the test.
        assertFalse(prefs().contains("onboarding"));

        page(2).findViewById(R.id.textSmall2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(prefs().getBoolean("onboarding", false));
        // Starts the activity that the skip launched, which must now open on home because the flag
        // is set.
        start(shadowOf(activity).getNextStartedActivity());
        assertEquals(R.id.home, destination());
    }

    @Test
    public void nextFinishesAtOnceForASignedInUser() throws InterruptedException {
        // A stored account makes BaseValues report a signed-in user, so Next goes straight to
        // completion.
        prefs().edit().putString("google_account", "cook@example.com").commit();
        start((String) null);
        pickAndNext();
        assertOnboardingCompleted();
    }

    @Test
    public void signUpModeSignsInAndOutAndSkipsBack() throws InterruptedException {
        start("signup");
        assertEquals(R.id.onboarding, destination());
        // Sign-up mode shows a single page, with the Facebook card gone.
        assertEquals(1, onboarding().viewPager.getAdapter().getCount());
        assertEquals(View.GONE, page(0).findViewById(R.id.cardFacebook).getVisibility());
        signInWithGoogle(page(0));
        // After signing in, the onboarding leaves by itself within about 2 s and returns to home
        // beneath it.
        run(2100);
        assertEquals(R.id.home, destination());

        // A second sign-up start finds the stored account, so the Google card offers logout.
        start("signup");
        TextView google = page(0).findViewById(R.id.googleTxt);
        assertEquals("Logout", google.getText().toString());
        // The tap signs out and the card text goes back to "Continue with Google".
        page(0).findViewById(R.id.cardGoogle).performClick();
        run(100);
        assertEquals("Continue with Google", ((TextView) page(0).findViewById(R.id.googleTxt)).getText().toString());
        assertFalse(prefs().contains("google_account"));

        // Skip in sign-up mode returns home without writing the onboarding flag.
        page(0).findViewById(R.id.textSmall2).performClick();
        run(100);
        assertEquals(R.id.home, destination());
        assertFalse(prefs().contains("onboarding"));
    }
}
