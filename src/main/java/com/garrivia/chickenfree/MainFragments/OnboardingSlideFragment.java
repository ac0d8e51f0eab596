/*
 * Runs the first-launch onboarding as a three-page pager or, when the fragment arguments carry
 * signUp set to "true", as a single sign-in page. In the normal flow a background task fetches
 * groups of category chips and records its progress in loadState. A tap on the first card polls
 * that state until page 1 can open, where the user picks chips; a load failure sends the app
 * straight to MainActivity instead. Each chip tap updates selectedCategories at once and sends a
 * follow or unfollow request, and a successful answer is stored in the local database. Once enough
 * chips are picked, page 2 offers social sign-in or a skip, and finishOnboarding marks onboarding
 * done in preferences and restarts MainActivity. Both adapters return POSITION_NONE, so
 * notifyDataSetChanged rebuilds their pages from the current fields.
 */
package com.garrivia.chickenfree.MainFragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.login.widget.LoginButton;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chickenfree.Activities.MainActivity;
import com.garrivia.chickenfree.Data.BaseValues;
import com.garrivia.chickenfree.ModelClasses.CatList;
import com.garrivia.chickenfree.ModelClasses.Category;
import com.garrivia.chickenfree.R;
import com.garrivia.chickenfree.util.CustomViewPager;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingSlideFragment extends Fragment {

    /**
     * Shared image loader instance, fetched in onViewCreated. The adapters use it to load the
     * large header image on each page.
     */
    ImageLoader imageLoader;
    /**
     * True only when the arguments hold signUp as the string "true". It switches the pager to
     * SignInPageAdapter and skips loading chips. It also makes finishOnboarding press back instead
     * of restarting MainActivity.
     */
    public boolean signUp = false;
    /**
     * Page moves are driven by setCurrentItem calls in this class: page 1 from scheduleNextStep,
     * and page 2 from the card on page 1.
     */
    public CustomViewPager viewPager;
    /**
     * Three-page adapter for the normal flow. LoadHomeGridTask.onPostExecute refreshes it once the
     * chip request returns.
     */
    OnboardingSlidesAdapter slidesAdapter;
    /**
     * One-page adapter, created only in signUp mode and refreshed by updateSignInPage.
     */
    SignInPageAdapter signInAdapter;
    /**
     * Indefinite "please wait" bar. scheduleNextStep shows it while the chips are still loading
     * and dismisses it once loading ends, whether it succeeded or failed.
     */
    Snackbar snackbar;
    /**
     * Built once in onViewCreated: images are cached on disk and in memory, and they fade in over
     * 800 ms only when the bitmap comes from the network.
     */
    DisplayImageOptions displayOptions;
    /**
     * Taken from MainActivity when it has one, otherwise a fresh instance. It supplies URL
     * parameters, both HTTP clients, the login flags and the local follow database.
     */
    BaseValues baseValues;

    // 0 = loading, 1 = chips loaded, 2 = loading failed
    int loadState = 0;
    boolean loginPending = false;
    /**
     * Makes sure showSignInPrompt runs at most once per fragment instance, whether it is reached
     * through page 2 of the slides or through the sign-in page.
     */
    boolean signInPrompted = false;

    /**
     * Sum of child chips across all groups. It is reset to 0 and recounted on a successful load,
     * and that count decides minSelections.
     */
    int totalChildCount = 10;
    /**
     * Number of chips the user must select before the card on page 1 moves on. It drops to 3 when
     * fewer than 16 chips are offered.
     */
    int minSelections = 5;

    /**
     * Chip groups from the server. The value stays null until a response is parsed, and page 1
     * shows its progress wheel while it is null or empty.
     */
    ArrayList<CatList> topChips = null;
    /**
     * Database names of the chips selected on page 1, including categories already followed in the
     * local database. A contains check before each add keeps duplicates out.
     */
    ArrayList<String> selectedCategories = new ArrayList<>();
    ArrayList<String> pendingCategories = new ArrayList<>();
    boolean reloadRequired = false;
    /**
     * Holds the pending poll timer so scheduleNextStep can cancel it before it starts a new one.
     */
    CountDownTimer countDownTimer;

    /**
     * Sends a follow or unfollow request for one category and, when the request succeeds, records
     * the result in the local database. Callers have already changed selectedCategories and the
     * chip colours, so only the database entry waits on the server's answer. onFailure does
     * nothing, so a failed request leaves no local record. When offline, no request is sent and a
     * retry dialog repeats this call with the same arguments.
     */
    private void updateFollowing(final boolean followCategory, final String category, final String categoryName) {
        try {
            // The follow parameter mirrors followCategory, so false gives "&follow=false" and true
            // keeps "&follow=true".
            String follow = "&follow=true";
            if (!followCategory) {
                follow = "&follow=false";
            }
            String url = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvbm9sYW5BcGkucGhw", Base64.DEFAULT));
            // Both branches give the same shape. For example, followCategory true with category
            // "soup stock" gives "?followCat=true&category=soup+stock&follow=true", followed by
            // the shared parameters from append_UrlParameters.
            if (followCategory) {
                url = url + "?followCat=true&category=" + URLEncoder.encode(category) + follow + baseValues.append_UrlParameters();
            } else {
                url = url + "?followCat=false&category=" + URLEncoder.encode(category) + follow + baseValues.append_UrlParameters();
            }
            // Without a connection the request is skipped entirely and createRetryDialog offers to
            // try again. Its Exit button finishes the whole activity.
            if (BaseValues.isOnline(getContext(), true)) {
                baseValues.get_asyncObj().get(url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            String response = new String(bytes);
                            // A body counts as success when it contains "true" anywhere, in any
                            // letter case. Any other body leaves the local database unchanged,
                            // even though the chip on screen already shows the new state.
                            if (response.toLowerCase().contains("true")) {
                                // The writable handle is opened and closed around this single
                                // insert. The third argument records whether the row is a follow
                                // or an unfollow.
                                baseValues.db_sqlite_operations_clearables.openWritable();
                                baseValues.db_sqlite_operations_clearables.insertFollowing(category, categoryName, followCategory);
                                baseValues.db_sqlite_operations_clearables.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onRetry(int retryNum) {
                    }
                });
            } else {
                createRetryDialog(followCategory, category, categoryName).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds, but does not show, the dialog used when the chip request cannot start because the
     * device is offline. Retry checks the connection again and either starts LoadHomeGridTask or
     * shows a fresh copy of this dialog, so the user can keep retrying. Exit finishes the
     * activity, and cancelling forwards a back press to the activity.
     */
    public AlertDialog createConnectionErrorDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(getString(R.string.no_connection))
                .setMessage(getString(R.string.no_internet))
                .setPositiveButton(getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // A new dialog instance is built on each failed retry, because
                                    // tapping an AlertDialog button dismisses the current one.
                                    if (!BaseValues.isOnline(getActivity(), true))
                                        createConnectionErrorDialog().show();
                                    else
                                        new LoadHomeGridTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            getActivity().finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            getActivity().onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
        return alertDialog;
    }

    /**
     * Works like createConnectionErrorDialog, but Retry repeats updateFollowing with the given
     * arguments. If still offline, it offers the same follow retry again.
     */
    public AlertDialog createRetryDialog(final boolean followCategory, final String category, final String categoryName) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(getString(R.string.no_connection))
                .setMessage(getString(R.string.no_internet))
                .setPositiveButton(getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (!BaseValues.isOnline(getActivity(), true))
                                        createRetryDialog(followCategory, category, categoryName).show();
                                    else
                                        updateFollowing(followCategory, category, categoryName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            getActivity().finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            getActivity().onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
        return alertDialog;
    }

    /**
     * Ends the flow. With showhome false this is the skip path: in signUp mode it just goes back,
     * and otherwise it asks the user to confirm skipping sign-up. With showhome true it finishes
     * directly, and dosignup only decides whether completion analytics are logged. Callers pass
     * (false, true) from the skip links, (true, false) after a failed chip load, and (true, true)
     * when a logged-in user leaves page 1.
     */
    public void finishOnboarding(boolean showhome, boolean dosignup) {
        try {
            // Refreshes the sign-in page first so it reflects the current login state before any
            // navigation. Outside signUp mode this call does nothing.
            updateSignInPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!showhome) {
                // In signUp mode no preference is written and no activity is started; leaving is
                // just a back press.
                if (signUp) {
                    getActivity().onBackPressed();
                    return;
                }
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.skip_signup)
                        .setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Marks onboarding as done, then finishes this activity and
                                    // starts MainActivity with CLEAR_TOP and NEW_TASK and a
                                    // "target" extra of "none". The two analytics events are
                                    // logged only after the skip is confirmed.
                                    BaseValues.prefs.edit().putBoolean("onboarding", true).apply();
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("target", "none");
                                    getActivity().finish();
                                    startActivity(intent);
                                    try {
                                        BaseValues.logAnalytics("On boarding", "completed", BaseValues.selected_language, false);
                                        BaseValues.logAnalytics("On boarding", "signup skipped", BaseValues.selected_language, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.signup2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Choosing sign-up here only closes the dialog, leaving the user
                                // on the sign-in page to pick a login.
                                dialog.cancel();
                            }
                        }).show();

            } else {
                if (signUp) {
                    getActivity().onBackPressed();
                } else {
                    // Same completion steps as a confirmed skip, but without asking. Analytics are
                    // logged only when dosignup is true, so the failed-load path records no
                    // completion event.
                    BaseValues.prefs.edit().putBoolean("onboarding", true).apply();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("target", "none");
                    getActivity().finish();
                    startActivity(intent);
                    if (dosignup) {
                        try {
                            BaseValues.logAnalytics("On boarding", "completed", BaseValues.selected_language, false);
                            BaseValues.logAnalytics("On boarding", "signup completed", BaseValues.selected_language, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the sign-in page. SignInPageAdapter.getItemPosition returns POSITION_NONE, so
     * notifyDataSetChanged re-runs instantiateItem, which re-reads the Google and Facebook login
     * flags to set card visibility and labels. Outside signUp mode signInAdapter is never created,
     * hence the guard.
     */
    public void updateSignInPage() {
        try {
            if (signUp) {
                signInAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Polls every 500 ms until the chip data has loaded or failed, then moves on
    void scheduleNextStep() {
        try {
            // This is a one-shot 500 ms timer. Repeated polling comes only from onFinish calling
            // scheduleNextStep again while loadState is 0. A pending poll is cancelled first, so
            // repeated taps on the first card keep a single chain.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Worked trace: a tap at 0 ms with data arriving at 1200 ms polls three times.
                    // At 500 ms the state is 0, so the snackbar shows and a new poll is armed. At
                    // 1000 ms the state is still 0. At 1500 ms the state is 1, so the snackbar is
                    // dismissed and page 1 opens.
                    try {
                        if (loadState == 1) {
                            try {
                                snackbar.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Page 1 already holds chips if topChips was filled before
                                // LoadHomeGridTask.onPostExecute rebuilt the slides. Otherwise it
                                // still shows the progress wheel.
                                viewPager.setCurrentItem(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                BaseValues.logAnalytics("On boarding", "get started clicked", BaseValues.selected_language, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (loadState == 2) {
                            try {
                                snackbar.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The load failed, so the chip and sign-in pages are skipped.
                            // Onboarding is marked done and MainActivity opens directly, with no
                            // completion analytics.
                            finishOnboarding(true, false);
                        } else if (loadState == 0) {
                            try {
                                // The wait message is kept up while loadState is 0, and another
                                // 500 ms poll is armed right after.
                                snackbar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            scheduleNextStep();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            countDownTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        ((MainActivity) getActivity()).handleBackPress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            try {
                requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    getActivity().getPackageName(), Context.MODE_PRIVATE);
            String lang = prefs.getString("lang", "en");
            Locale locale = new Locale(lang);
            if (!lang.equals("en")) {
                MainActivity.setLocale(getActivity(), locale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inflater.inflate(R.layout.onboarding_viewpager, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((MainActivity) getActivity()).bottomBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).floatingButton.setVisibility(View.GONE);
            try {
                ((MainActivity) getActivity()).navigationController.updateNavigation(false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((MainActivity) getActivity()).updateToolbar(true, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            try {
                if (imageLoader == null) {
                    imageLoader = ImageLoader.getInstance();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                snackbar = Snackbar.make(((MainActivity) getActivity()).coordinatorLayout, R.string.pls_wait_recomendations, Snackbar.LENGTH_INDEFINITE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                baseValues = ((MainActivity) getActivity()).baseValues;
                if (baseValues == null) {
                    // Fallback for when MainActivity holds no instance. The catch below builds the
                    // same fallback if reading from the activity throws.
                    baseValues = new BaseValues(getActivity(), null, null);
                }
            } catch (Exception e) {
                baseValues = new BaseValues(getActivity(), null, null);
            }

            try {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .cacheInMemory(true)
                        .displayer(new FadeInBitmapDisplayer(800, true, false, false))
                        .resetViewBeforeLoading(true);
                displayOptions = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A null arguments bundle throws here and is swallowed by the empty catch. signUp
                // then stays false and the normal three-page flow runs.
                if (getArguments().containsKey("signUp")) {
                    if (getArguments().getString("signUp") != null) {
                        if (getArguments().getString("signUp").equals("true")) {
                            signUp = true;
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Chips are loaded only in the normal flow; signUp mode never starts the task or
            // changes loadState and topChips.
            if (!signUp) {
                try {
                    if (BaseValues.isOnline(getContext(), true)) {
                        // Runs on the thread pool executor instead of the default serial executor,
                        // so it does not queue behind other AsyncTasks.
                        new LoadHomeGridTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else createConnectionErrorDialog().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                slidesAdapter = new OnboardingSlidesAdapter(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                BaseValues.logAnalytics("On boarding", "On boarding page shown", BaseValues.selected_language, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            viewPager = view.findViewById(R.id.viewpager);
            if (!signUp) {
                viewPager.setAdapter(slidesAdapter);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Page 2 is the sign-in page. Reaching it shows the activity's sign-in
                        // prompt once, and only to users who are not logged in.
                        if (position == 2) {
                            try {
                                if (!signInPrompted && !BaseValues.logged_in) {
                                    ((MainActivity) getActivity()).showSignInPrompt();
                                    signInPrompted = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            } else {
                try {
                    signInAdapter = new SignInPageAdapter(getContext());
                    viewPager.setAdapter(signInAdapter);
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // If setting up the sign-in adapter throws, the pager falls back to the three
                    // slides, even though no chips were requested in this mode.
                    viewPager.setAdapter(slidesAdapter);
                }
            }

            try {
                viewPager.setPagingEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the three onboarding pages on demand: 0 is the welcome card, 1 the chip picker and 2
     * sign-in. Each instantiateItem call inflates a fresh layout and wires its listeners, reading
     * the fragment's fields at that moment. Chip colours and header text are therefore rebuilt
     * from selectedCategories and topChips whenever the pager recreates a page.
     */
    private class OnboardingSlidesAdapter extends PagerAdapter {

        private Context context;

        public OnboardingSlidesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Fixed page count. instantiateItem handles only positions 0 to 2 and returns null for
            // anything else.
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every page get destroyed and re-instantiated on notifyDataSetChanged. This is
            // how page 1 picks up topChips after loading.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ViewGroup layout = null;

            try {
                if (position == 0) {

                    layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.onbarding_layout0, container, false);
                    container.addView(layout);

                    try {
                        // The header image is loaded with "onboarding=home" plus the shared
                        // parameters, using the caching and fade-in options from onViewCreated.
                        imageLoader.displayImage(new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvbm9sYW5BcGkucGhw", Base64.DEFAULT)) + "?onboarding=home" + baseValues.append_UrlParameters(), (ImageView) layout.findViewById(R.id.largeImg), displayOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        TextView our_newTxt = layout.findViewById(R.id.our_newTxt);
                        TextView cookbooktxt = layout.findViewById(R.id.cookbooktxt);
                        TextView textSmall1 = layout.findViewById(R.id.textSmall1);
                        TextView textSmall11 = layout.findViewById(R.id.textSmall11);
                        TextView textSmall12 = layout.findViewById(R.id.textSmall12);
                        TextView textSmall2 = layout.findViewById(R.id.textSmall2);

                        // Unless the package name matches one fixed value, the title text is
                        // replaced with this app's own name string.
                        if (!getContext().getPackageName().equals("com.garrivia.cookbook")) {
                            cookbooktxt.setText(getContext().getString(R.string.app_name));
                        }

                        // Both legal links are underlined by OR-ing the underline flag onto the
                        // existing paint flags.
                        textSmall1.setPaintFlags(textSmall12.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        textSmall12.setPaintFlags(textSmall12.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                        textSmall1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Opens the terms page inside the app through
                                    // MainActivity.openWebPage, with the shared parameters
                                    // appended and this fragment's nav controller passed along.
                                    String title = getString(R.string.termsofuse);
                                    ((MainActivity) getActivity()).openWebPage("http://recipes.example/openurl/http://recipes.example/terms.php" + baseValues.getUrlParameters(), title, false, NavHostFragment.findNavController(OnboardingSlideFragment.this));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    BaseValues.logAnalytics("On boarding", "terms of use clicked", BaseValues.selected_language, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        textSmall12.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String title = getString(R.string.privacy_policy);
                                    ((MainActivity) getActivity()).openWebPage("http://recipes.example/openurl/http://recipes.example/privacy.php" + baseValues.getUrlParameters(), title, false, NavHostFragment.findNavController(OnboardingSlideFragment.this));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    BaseValues.logAnalytics("On boarding", "privacy policy clicked", BaseValues.selected_language, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        TextView cattitletext1 = layout.findViewById(R.id.cattitletext1);
                        CardView cardView = layout.findViewById(R.id.cardSingleList);
                        // The welcome card does not move on directly. scheduleNextStep waits until
                        // the chip load ends and then opens page 1 or leaves onboarding.
                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    scheduleNextStep();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (position == 1) {

                    layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.onbarding_layout1, container, false);
                    ScrollView scrollViewChips = layout.findViewById(R.id.scrollViewChips);
                    final LinearLayout banner_rel_main = layout.findViewById(R.id.banner_rel_main);
                    LinearLayout linSingleList = layout.findViewById(R.id.linSingleList);
                    container.addView(layout);

                    try {

                        LayoutInflater inflater = LayoutInflater.from(context);
                        TextView our_newTxt = layout.findViewById(R.id.our_newTxt);
                        TextView cattitletext1 = layout.findViewById(R.id.cattitletext1);
                        TextView subheader1 = layout.findViewById(R.id.subheader1);
                        TextView subheadNew = layout.findViewById(R.id.subheadNew);
                        CardView cardView = layout.findViewById(R.id.cardSingleList);

                        // The header text and button colour follow selectedCategories.size(). None
                        // selected gives "select at least N" in grey. minSelections or more clears
                        // the text and turns the button red. Anything in between asks for the
                        // rest, for example 3 picked with minSelections 5 asks for 2 more.
                        int count = minSelections - selectedCategories.size();
                        if (selectedCategories.size() == 0) {
                            subheader1.setText(getString(R.string.select_atleast) + " " + minSelections + " " + getString(R.string.collections_from_above));
                            cattitletext1.setBackgroundColor(Color.parseColor("#999999"));
                        } else if (selectedCategories.size() > minSelections - 1) {
                            subheader1.setText("");
                            cattitletext1.setBackgroundColor(Color.parseColor("#FD525A"));
                        } else {
                            subheader1.setText(getString(R.string.please_sel) + " " + count + " " + getString(R.string.more_txt));
                            cattitletext1.setBackgroundColor(Color.parseColor("#999999"));
                        }

                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // count is recomputed at click time, because chip taps change
                                    // selectedCategories after the page is built.
                                    int count = minSelections - selectedCategories.size();
                                    if (count <= 0) {
                                        // Waits 500 ms before moving on. A user who is not logged
                                        // in goes to the sign-in page; a logged-in user skips it
                                        // and finishes onboarding with completion analytics.
                                        new CountDownTimer(500, 500) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                            }

                                            @Override
                                            public void onFinish() {
                                                if (!BaseValues.logged_in) {
                                                    try {
                                                        viewPager.setCurrentItem(2);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        BaseValues.logAnalytics("On boarding", "next clicked", BaseValues.selected_language, false);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        finishOnboarding(true, true);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }.start();

                                    } else {
                                        // With too few picks, a toast shows how many more are
                                        // needed and the page stays where it is.
                                        Toast.makeText(getContext(), getString(R.string.please_sel) + " " + count + " " + getString(R.string.more_txt), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Each group gets one wrapper holding its title and a flexbox of chips.
                        // After all groups are added, the progress wheel is hidden.
                        if (topChips != null && topChips.size() > 0) {
                            for (int i = 0; i < topChips.size(); i++) {
                                try {
                                    ViewGroup topchipwrapview = (ViewGroup) inflater.inflate(R.layout.onboard_topchip_wrap_view, layout, false);
                                    final CatList catList = topChips.get(i);
                                    try {
                                        TextView topchippluraltext = topchipwrapview.findViewById(R.id.our_newTxt);
                                        topchippluraltext.setText(catList.getName());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    final FlexboxLayout flexibox = topchipwrapview.findViewById(R.id.flexibox);
                                    // Each child becomes one chip showing its display name, while
                                    // selection is tracked by its database name.
                                    for (int j = 0; j < catList.getChildCatArrayList().size(); j++) {

                                        final ViewGroup vwTemp = (ViewGroup) inflater.inflate(R.layout.onboard_topchip_new_chips, flexibox, false);
                                        final Category category = catList.getChildCatArrayList().get(j);
                                        final TextView topchiptext = vwTemp.findViewById(R.id.topchiptext);
                                        topchiptext.setText(category.getName());

                                        try {
                                            // Categories already followed in the local database
                                            // count as selected, so earlier picks count toward the
                                            // minimum. The contains check stops duplicates when
                                            // the page is rebuilt.
                                            if (!selectedCategories.contains(category.getDbname())) {
                                                if (baseValues.db_sqlite_operations_clearables.isFollowing(category.getDbname())) {
                                                    selectedCategories.add(category.getDbname());
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Selected chips are drawn as white text on red;
                                        // unselected chips keep the colours from their layout.
                                        if (selectedCategories.contains(category.getDbname())) {
                                            topchiptext.setBackgroundColor(Color.parseColor("#FD525A"));
                                            topchiptext.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                        CardView topchipView = vwTemp.findViewById(R.id.topchipview);
                                        topchipView.setCardBackgroundColor(Color.parseColor("#e4e4e4"));
                                        // Toggles the chip on each tap. The local selection and
                                        // colours change first and updateFollowing then sends the
                                        // request, so the chip shows as selected even if the
                                        // device is offline or the request fails.
                                        vwTemp.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    if (!selectedCategories.contains(category.getDbname())) {
                                                        selectedCategories.add(category.getDbname());
                                                        topchiptext.setBackgroundColor(Color.parseColor("#FD525A"));
                                                        topchiptext.setTextColor(Color.parseColor("#FFFFFF"));

                                                        updateFollowing(true, category.getDbname(), category.getName());
                                                        try {
                                                            BaseValues.logAnalytics("On boarding", "top chip selected", BaseValues.selected_language, false);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            // On phones, the first pick scrolls the chip list
                                                            // down by linSingleList's height. Later picks do not
                                                            // scroll.
                                                            if (selectedCategories.size() == 1 && BaseValues.isPhone) {
                                                                scrollViewChips.smoothScrollBy(0, linSingleList.getHeight());
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        // Removes the category by value, since this is a
                                                        // String list, and restores the grey unselected
                                                        // colours.
                                                        selectedCategories.remove(category.getDbname());
                                                        topchiptext.setBackgroundColor(Color.parseColor("#DDDDDD"));
                                                        topchiptext.setTextColor(Color.parseColor("#5A5A5A"));

                                                        updateFollowing(false, category.getDbname(), category.getName());
                                                        try {
                                                            BaseValues.logAnalytics("On boarding", "top chip removed", BaseValues.selected_language, false);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    // Header recomputed with the same rules used when
                                                    // the page is built, so it tracks every tap.
                                                    int count = minSelections - selectedCategories.size();
                                                    if (selectedCategories.size() == 0) {
                                                        subheader1.setText(getString(R.string.select_atleast) + " " + minSelections + " " + getString(R.string.collections_from_above));
                                                        cattitletext1.setBackgroundColor(Color.parseColor("#999999"));
                                                    } else if (selectedCategories.size() > minSelections - 1) {
                                                        subheader1.setText("");
                                                        cattitletext1.setBackgroundColor(Color.parseColor("#FD525A"));
                                                    } else {
                                                        subheader1.setText(getString(R.string.please_sel) + " " + count + " " + getString(R.string.more_txt));
                                                        cattitletext1.setBackgroundColor(Color.parseColor("#999999"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        flexibox.addView(vwTemp);
                                    }

                                    // The group is added only after all its chips are built. An
                                    // exception anywhere in the group skips the whole group,
                                    // because the catch below surrounds it.
                                    banner_rel_main.addView(topchipwrapview);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                ProgressWheel progressWheel = layout.findViewById(R.id.progress_wheel);
                                progressWheel.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Chips not loaded yet: keep the progress wheel visible
                            try {
                                ProgressWheel progressWheel = layout.findViewById(R.id.progress_wheel);
                                progressWheel.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position == 2) {

                    layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.onbarding_layout2, container, false);
                    container.addView(layout);

                    try {
                        // Same image loading as page 0 but with "onboarding=signup".
                        imageLoader.displayImage(new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvbm9sYW5BcGkucGhw", Base64.DEFAULT)) + "?onboarding=signup" + baseValues.append_UrlParameters(), (ImageView) layout.findViewById(R.id.largeImg), displayOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        TextView our_newTxt = layout.findViewById(R.id.our_newTxt);
                        TextView cookbooktxt = layout.findViewById(R.id.cookbooktxt);
                        TextView textSmall1 = layout.findViewById(R.id.textSmall1);
                        TextView textSmall11 = layout.findViewById(R.id.textSmall11);
                        TextView textSmall12 = layout.findViewById(R.id.textSmall12);
                        TextView textSmall2 = layout.findViewById(R.id.textSmall2);

                        // In the normal flow finishOnboarding(false, true) shows the confirm-skip
                        // dialog rather than leaving at once.
                        textSmall2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    finishOnboarding(false, true);
                                    BaseValues.logAnalytics("On boarding", "skip clicked", BaseValues.selected_language, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        TextView fbTxt = layout.findViewById(R.id.fbTxt);
                        CardView cardFacebook = layout.findViewById(R.id.cardFacebook);
                        LoginButton authButton = layout.findViewById(R.id.authButton);

                        try {
                            authButton.setReadPermissions("email");
                            authButton.setReadPermissions("user_friends");
                            authButton.setReadPermissions("public_profile");
                            authButton.setReadPermissions("user_birthday");
                            authButton.setReadPermissions("user_location");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sets all five read permissions that the login button will request in one
                        // call.
                        authButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email", "user_location", "user_birthday"));
                        // The visible card forwards taps to the login button with performClick, so
                        // the button's own login flow runs from the card.
                        cardFacebook.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    authButton.performClick();
                                    try {
                                        BaseValues.logAnalytics("On boarding", "fb signin clicked", BaseValues.selected_language, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    try {
                                        e.printStackTrace();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        TextView googleTxt = layout.findViewById(R.id.googleTxt);
                        CardView cardGoogle = layout.findViewById(R.id.cardGoogle);
                        // This runs while the card has no listener yet; the listener is attached
                        // on the next statement.
                        cardGoogle.performClick();
                        cardGoogle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ((MainActivity) getActivity()).signInWithGoogle();
                                    try {
                                        BaseValues.logAnalytics("On boarding", "google sign in clicked", BaseValues.selected_language, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view, which instantiateItem returned as the page object.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page objects are the views themselves, so an identity check matches them.
            return view == object;
        }
    }

    /**
     * Single page used in signUp mode. It offers Google sign-in or sign-out and a skip link, with
     * the Facebook card hidden in every branch. updateSignInPage rebuilds it so the labels follow
     * the current login flags.
     */
    private class SignInPageAdapter extends PagerAdapter {

        private Context context;

        public SignInPageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE lets updateSignInPage force a full rebuild of the page.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ViewGroup layout = null;
            try {
                if (position == 0) {
                    try {
                        // Shows the sign-in prompt once, the first time this page is built,
                        // sharing the signInPrompted guard with page 2 of the slides.
                        if (!signInPrompted && !BaseValues.logged_in) {
                            ((MainActivity) Objects.requireNonNull(getActivity())).showSignInPrompt();
                            signInPrompted = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.new_onbarding_layout2, container, false);
                    container.addView(layout);
                    try {
                        imageLoader.displayImage(new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvbm9sYW5BcGkucGhw", Base64.DEFAULT)) + "?onboarding=signup" + baseValues.append_UrlParameters(), (ImageView) layout.findViewById(R.id.largeImg), displayOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        TextView our_newTxt = layout.findViewById(R.id.our_newTxt);
                        TextView cookbooktxt = layout.findViewById(R.id.cookbooktxt);
                        TextView textSmall1 = layout.findViewById(R.id.textSmall1);
                        TextView textSmall11 = layout.findViewById(R.id.textSmall11);
                        TextView textSmall12 = layout.findViewById(R.id.textSmall12);
                        TextView textSmall2 = layout.findViewById(R.id.textSmall2);

                        textSmall2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // In signUp mode finishOnboarding(false, true) just presses
                                    // back, with no dialog and no preference change.
                                    finishOnboarding(false, true);
                                    BaseValues.logAnalytics("Sign in page", "skip clicked", BaseValues.selected_language, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView fbTxt = layout.findViewById(R.id.fbTxt);
                    CardView cardFacebook = layout.findViewById(R.id.cardFacebook);
                    // The Facebook card is hidden here and again in every branch at the end of
                    // this method; its listener is still attached below.
                    cardFacebook.setVisibility(View.GONE);

                    try {
                        LoginButton authButton = layout.findViewById(R.id.authButton);

                        try {
                            authButton.setReadPermissions("email");
                            authButton.setReadPermissions("user_friends");
                            authButton.setReadPermissions("public_profile");
                            authButton.setReadPermissions("user_birthday");
                            authButton.setReadPermissions("user_location");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        authButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email", "user_location", "user_birthday"));
                        cardFacebook.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    authButton.performClick();
                                    try {
                                        BaseValues.logAnalytics("Sign in page", "fb signin clicked", BaseValues.selected_language, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    try {
                                        e.printStackTrace();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TextView googleTxt = layout.findViewById(R.id.googleTxt);
                    CardView cardGoogle = layout.findViewById(R.id.cardGoogle);
                    try {
                        cardGoogle.performClick();
                        cardGoogle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The same card signs in or out depending on google_logged_in
                                    // at the moment of the tap.
                                    if (!baseValues.google_logged_in) {
                                        ((MainActivity) getActivity()).signInWithGoogle();
                                    } else {
                                        ((MainActivity) getActivity()).signOutGoogle();
                                    }
                                    try {
                                        BaseValues.logAnalytics("Sign in page", "google sign in clicked", BaseValues.selected_language, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // After 2 seconds, if Google login is now on and the fragment
                                    // is still attached, the page closes with a back press. A
                                    // slower sign-in, or a sign-out, leaves the page open.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (baseValues.google_logged_in && getActivity() != null) {
                                                getActivity().onBackPressed();
                                            }
                                        }
                                    }, 2000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A Facebook login hides the Google card while keeping its space and switches
                    // the Facebook label. A Google login keeps the Google card and switches its
                    // label to the logout string. With neither login, the Google card shows for
                    // sign-in.
                    if (baseValues.google_logged_in || baseValues.fb_logged_in) {
                        if (baseValues.fb_logged_in) {
                            cardFacebook.setVisibility(View.GONE);
                            cardGoogle.setVisibility(View.INVISIBLE);
                            fbTxt.setText(R.string.logout_fb);
                        } else if (baseValues.google_logged_in) {
                            cardFacebook.setVisibility(View.GONE);
                            cardGoogle.setVisibility(View.VISIBLE);
                            googleTxt.setText(R.string.logout_fb);
                        }
                    } else {
                        cardFacebook.setVisibility(View.GONE);
                        cardGoogle.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Fetches chip groups for page 1 and records the outcome in loadState for scheduleNextStep.
     * The state becomes 1 once a group parses, and 2 on an empty list, a parse error or a failed
     * request. The task is started from onViewCreated and from the Retry button of
     * createConnectionErrorDialog.
     */
    public class LoadHomeGridTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            try {
                String url;

                // The request adds page=home and type=onboard to the base address. The shared
                // parameters are appended unless building them throws.
                url = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + "?page=home&type=onboard";

                try {
                    url = url + baseValues.append_UrlParameters();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reset before each request, so a retried load counts as in progress until its
                // handler runs.
                loadState = 0;
                // The handler writes topChips, totalChildCount, minSelections and loadState.
                // scheduleNextStep and page 1 read these fields.
                baseValues.get_syncObj().get(getActivity(), url, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            String result = new String(bytes);
                            // Expected shape: an object "home" holding an array "topChips". Each
                            // entry has "name" and "children", and each child has "name" and
                            // "category". A missing key throws, and the catch below sets loadState
                            // to 2.
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject jsonObjectHome = jsonObject.getJSONObject("home");
                            JSONArray jsonArray = jsonObjectHome.getJSONArray("topChips");

                            // A fresh list replaces any earlier result, so a retried load does not
                            // append duplicate groups.
                            topChips = new ArrayList<>();
                            if (jsonArray != null) {
                                totalChildCount = 0;
                                for (int index = 0; index < jsonArray.length(); index++) {
                                    CatList catList = new CatList();
                                    JSONObject jsonObjectNew = jsonArray.getJSONObject(index);
                                    catList.setName(jsonObjectNew.getString("name"));
                                    // The group name serves as both the display name and the
                                    // database name.
                                    catList.setDbName(jsonObjectNew.getString("name"));

                                    ArrayList<Category> childList = new ArrayList<>();
                                    JSONArray jsonArrayChild = jsonObjectNew.getJSONArray("children");
                                    for (int childIndex = 0; childIndex < jsonArrayChild.length(); childIndex++) {
                                        // Each child has its own try, so a malformed child is
                                        // skipped while the rest of its group is kept.
                                        try {
                                            Category category = new Category();
                                            category.setName(jsonArrayChild.getJSONObject(childIndex).getString("name"));
                                            category.setDbname(jsonArrayChild.getJSONObject(childIndex).getString("category"));
                                            childList.add(category);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }


                                    catList.setChildCatArrayList(childList);
                                    try {
                                        totalChildCount += childList.size();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    topChips.add(catList);
                                    // Set after each group, so one parsed group is enough for page
                                    // 1 to open.
                                    loadState = 1;
                                }
                                // No groups at all: nothing to pick from, so the load counts as
                                // failed and scheduleNextStep skips to MainActivity.
                                if (topChips.isEmpty()) {
                                    loadState = 2;
                                }
                            }
                            // Fewer chips on offer: ask for fewer selections
                            try {
                                // For example, groups of 4, 5 and 5 children total 14 and lower
                                // minSelections to 3, while 20 children keep it at 5. An empty
                                // list totals 0 and also lowers it, though loadState is 2 in that
                                // case.
                                if (totalChildCount < 16) {
                                    minSelections = 3;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            // Any failure outside a single child, such as a group without
                            // "children", marks the whole load failed, even if earlier groups
                            // already set loadState to 1.
                            loadState = 2;
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        try {
                            // A failed request makes the next poll end onboarding through
                            // finishOnboarding(true, false).
                            loadState = 2;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns. Rebuilding all slides lets page 1
         * show chips if topChips is filled by then; otherwise it keeps its progress wheel.
         */
        protected void onPostExecute(Void result) {
            try {
                slidesAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
