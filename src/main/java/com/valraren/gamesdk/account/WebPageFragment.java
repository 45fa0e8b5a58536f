/*
 * Shows a bundled HTML page for the terms of service or the privacy policy inside a WebView. The
 * "link" argument, read in onCreateView, picks both the asset file and the title that loadData
 * sets. The close button pops the back stack to return to the screen that opened the page.
 */
package com.valraren.gamesdk.account;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.valraren.splay.R;

public final class WebPageFragment extends BaseFragment {
    /**
     * Stays empty until an argument is read. An empty or unknown value sets no title and loads the
     * privacy page.
     */
    private String link = "";

    @Override
    protected void loadData() {
        if (TextUtils.equals("tos", link)) {
            setTitleHtml(getString(R.string.lbl_title_tos));
        }
        else if (TextUtils.equals("privacy", link)) {
            setTitleHtml(getString(R.string.lbl_pivacy_policy));
        }
    }


    @Override
    protected void setupViews() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        ImageButton closeButton = rootView.findViewById(R.id.btn_close);

        if(getArguments() != null) {
            Bundle b = getArguments();
            if (b.containsKey("link")) {
                link = b.getString("link");
            }
        }

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // getFragmentManager returns the manager holding this fragment, so popping undoes
                // the replace transaction that showed it.
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }

        });

        WebView wv = rootView.findViewById(R.id.webview);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Defaults to the privacy page when no known link was passed
        String url = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language));
        if (TextUtils.equals("tos", link)) {
            url = String.format("file:///android_asset/tos_%s.html", getString(R.string.language));
        } else if (TextUtils.equals("privacy", link)) {
            url = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language));
        }

        wv.loadUrl(url);
        return rootView;
    }

}
