/*
 * Shows a page in a WebView built in code, taking the address and the action bar title from the
 * navigation arguments that MainActivity.openWebPage sets.
 */
package com.garrivia.chickenfree.MainFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.garrivia.chickenfree.Activities.MainActivity;

/**
 * The in-app web page: loads the "url" argument and shows the "title" argument in the action bar.
 */
public class WebPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(requireArguments().getString("url"));
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) requireActivity();
        // Set again on every resume, since another destination may have changed the bar: the bar
        // and the title are shown, the up button is hidden.
        activity.updateToolbar(false, false, true);
        activity.setTitle(requireArguments().getString("title"));
    }
}
