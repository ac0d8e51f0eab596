/*
 * Hosts the app's navigation graph and both sign-in flows. onCreate sets up the image loader and
 * the Facebook SDK, then builds BaseValues, which loads the shared preferences. It then inflates
 * the graph and picks where it starts: at the onboarding until the "onboarding" preference is
 * true, or at home with the onboarding pushed over it when the intent's "target" extra is
 * "signup". Google (an account chooser answered in onActivityResult) and Facebook (a callback fed
 * through that same method) both end in onSignedIn, which sets the static login flag and tells the
 * onboarding on screen, if there is one. Fragments call the public helpers to steer the toolbar,
 * back press and web pages.
 */
package com.garrivia.chickenfree.Activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garrivia.chickenfree.Data.BaseValues;
import com.garrivia.chickenfree.MainFragments.OnboardingSlideFragment;
import com.garrivia.chickenfree.R;
import com.garrivia.chickenfree.util.NavigationController;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the account chooser; onActivityResult treats a result as a Google sign-in
     * only when it carries this code.
     */
    static final int RC_GOOGLE_SIGN_IN = 9001;

    /**
     * Assigned in onCreate after the Facebook callback is registered; that callback runs later,
     * from onActivityResult, when this is already set.
     */
    public BaseValues baseValues;
    public CoordinatorLayout coordinatorLayout;
    public BottomNavigationView bottomBar;
    public FloatingActionButton floatingButton;
    public NavigationController navigationController;
    NavHostFragment navHostFragment;
    /**
     * Receives activity results so that a Facebook login can reach its callback; it stays null if
     * the SDK setup throws, which onActivityResult checks.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is a process-wide singleton, so the check keeps it from being set up again
        // when the activity is created anew.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // A failure during Facebook setup is printed and swallowed, so the activity still starts
        // with Google sign-in alone.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Only the Facebook flag is set here; onSignedIn sets the shared logged_in
                    // flag.
                    baseValues.fb_logged_in = true;
                    onSignedIn();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    error.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null clients let BaseValues create them on first use. This must run before the
        // preference read below, because it is what assigns the static prefs.
        baseValues = new BaseValues(this, null, null);

        setContentView(R.layout.activity_main);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        bottomBar = findViewById(R.id.bottomBar);
        floatingButton = findViewById(R.id.floatingButton);
        navigationController = new NavigationController(bottomBar, floatingButton);

        navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        NavGraph graph = navController.getNavInflater().inflate(R.navigation.nav_graph);
        // Sign-up mode opens above home; otherwise the onboarding shows until its flag is written
        boolean signUp = "signup".equals(getIntent().getStringExtra("target"));
        // The start destination is changed on the graph before setGraph, so the back stack begins
        // at the onboarding rather than at the graph's own start, which sign-up mode keeps.
        if (!signUp && !BaseValues.prefs.getBoolean("onboarding", false)) {
            graph.setStartDestination(R.id.onboarding);
        }
        navController.setGraph(graph);
        // Skipped when savedInstanceState is non-null, because the restored back stack already
        // holds the onboarding and navigating again would push a second copy.
        if (savedInstanceState == null && signUp) {
            Bundle args = new Bundle();
            // Passed as the string "true", not as a boolean.
            args.putString("signUp", "true");
            navController.navigate(R.id.onboarding, args);
        }
    }

    /**
     * Changes the locale of the activity's resources in place; views that are already inflated
     * keep their text until they are recreated.
     */
    public static void setLocale(Activity activity, Locale locale) {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Pops the navigation back stack, or finishes when nothing is left to pop.
     */
    public void handleBackPress() {
        NavController navController = navHostFragment.getNavController();
        // With no entry below the current one, popping would leave the host empty, so the activity
        // finishes instead.
        if (navController.getPreviousBackStackEntry() == null) {
            finish();
        } else {
            navController.popBackStack();
        }
    }

    /**
     * fullScreen hides the action bar; the other two hide its title and its up button.
     */
    public void updateToolbar(boolean fullScreen, boolean hideTitle, boolean hideUp) {
        ActionBar actionBar = getSupportActionBar();
        if (fullScreen) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        // Title and up button are set even in full screen, so they are already right when the bar
        // is shown again.
        actionBar.setDisplayShowTitleEnabled(!hideTitle);
        actionBar.setDisplayHomeAsUpEnabled(!hideUp);
    }

    /**
     * external hands the url to the browser; otherwise it opens in the in-app web page.
     */
    public void openWebPage(String url, String title, boolean external, NavController navController) {
        if (external) {
            // Returns at once; navController is not used on this path.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        // WebPageFragment reads "url" and "title" from these arguments.
        navController.navigate(R.id.webPage, args);
    }

    public void showSignInPrompt() {
        // Shown for LENGTH_LONG over the coordinator layout; its action starts the same Google
        // chooser as the sign-in card.
        Snackbar.make(coordinatorLayout, R.string.sign_in_prompt, Snackbar.LENGTH_LONG)
                .setAction(R.string.signup2, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signInWithGoogle();
                    }
                })
                .show();
    }

    /**
     * Google sign-in is a service this code does not rebuild: the user picks a Google account on
     * the device, and the chosen account is kept in the preferences.
     */
    public void signInWithGoogle() {
        // The null arguments put no other limit on the system chooser than the "com.google"
        // account type; SignInTest checks that type in the "allowableAccountTypes" extra.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        startActivityForResult(intent, RC_GOOGLE_SIGN_IN);
    }

    public void signOutGoogle() {
        // Removing the stored account makes BaseValues read Google as signed out on later starts
        // too.
        BaseValues.prefs.edit().remove("google_account").apply();
        baseValues.google_logged_in = false;
        // The shared flag falls back to the Facebook state: with fb_logged_in false, logged_in
        // becomes false.
        BaseValues.logged_in = baseValues.fb_logged_in;
        OnboardingSlideFragment onboarding = currentOnboarding();
        if (onboarding != null) {
            onboarding.updateSignInPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the Facebook manager before the Google check.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // A cancelled chooser (not RESULT_OK) or a result without an account name changes nothing.
        if (requestCode == RC_GOOGLE_SIGN_IN && resultCode == RESULT_OK && data != null) {
            String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (account != null) {
                // Stored under "google_account", the key the BaseValues constructor reads to
                // restore the Google login.
                BaseValues.prefs.edit().putString("google_account", account).apply();
                baseValues.google_logged_in = true;
                onSignedIn();
            }
        }
    }

    /**
     * Tells the onboarding on screen: sign-up mode refreshes its page, the onboarding completes.
     */
    void onSignedIn() {
        // Set whichever provider called, even when no onboarding is on screen.
        BaseValues.logged_in = true;
        // On any other destination this is null and nothing more happens.
        OnboardingSlideFragment onboarding = currentOnboarding();
        if (onboarding != null) {
            if (onboarding.signUp) {
                onboarding.updateSignInPage();
            } else {
                onboarding.finishOnboarding(true, true);
            }
        }
    }

    private OnboardingSlideFragment currentOnboarding() {
        // The primary navigation fragment is the one the NavHostFragment shows now; any other
        // destination yields null.
        Fragment fragment = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        return fragment instanceof OnboardingSlideFragment ? (OnboardingSlideFragment) fragment : null;
    }
}
