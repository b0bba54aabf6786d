package com.lge.media.musicflow.setup;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SetupBaseActivity;
import com.lge.media.musicflow.util.CastSessionHelper;

public class GoogleLegalWebActivity extends SetupBaseActivity {
	
	private WebView mWeb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_google_cast_web);
		String mGCUrl = "";
        String mTitle = "";
		Intent i = getIntent();
   
        // getStringExtra yields null for a missing extra, and that null then reaches setText and
        // loadUrl.
        if(i != null)
        {
            mGCUrl = i.getStringExtra("google_cast");
            mTitle = i.getStringExtra("google_cast_title");
        }
        TextView header_title = (TextView)findViewById(android.R.id.title);
        header_title.setText(mTitle);
        
		mWeb = (WebView)findViewById(R.id.web);
		WebSettings wSettings = mWeb.getSettings();
		wSettings.setJavaScriptEnabled(true);
		mWeb.loadUrl(mGCUrl);
		// From here on, followed links load inside this view rather than being handed to another
		// app.
		mWeb.setWebViewClient(new LegalWebViewClient());
	}
	
	@Override
    public void onDestroy() {
	    CastSessionHelper.release();
        // mWeb is null if onCreate never got as far as assigning it.
        if (mWeb != null) {
            mWeb.destroy();
        }
        super.onDestroy();
    }
	
	// Keeps navigation to followed links inside this WebView
	private class LegalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {            
            // Returning true tells the WebView this load was already handled here.
            view.loadUrl(url);
            return true;
        }
    }
}
