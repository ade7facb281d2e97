/*
 * Shows the intent's url in a WebView with JavaScript on, under a toolbar whose back arrow closes
 * the screen. The page loads in onResume, so it is fetched again from the network whenever the
 * screen returns to the front. The toolbar is set up in onPostCreate, after super.onPostCreate.
 */
package com.telsarel.mscsecure.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.openhapp.android.R;

public class WebViewWithBackButtonActivity extends BaseActivity {

    private boolean returnToHome;
    @InjectView(R.id.webview) WebView myWebView;
    private String url;
    @InjectView(R.id.msc_toolbar) Toolbar mscToolbar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        ButterKnife.inject(this);

        returnToHome = getIntent().getBooleanExtra("returnToHome", false);
        url = getIntent().getStringExtra("url");

        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        } else {
            title = "";
        }

        myWebView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        myWebView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // setMixedContentMode exists only from Lollipop on, hence the version check. On those
        // versions an https page may load http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // getSupportActionBar below refers to this toolbar only because of this call, so the call
        // must come first.
        setSupportActionBar(mscToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        mscToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        mscToolbar.setNavigationOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        myWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }
}
