/*
 * Shows a legal web page in a WebView with JavaScript enabled. Its URL and header title come from
 * the "google_cast" and "google_cast_title" intent extras. Links followed in the page are routed
 * through LegalWebViewClient. On destroy, it calls CastSessionHelper.release() and destroys the
 * WebView before the superclass teardown.
 */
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
		String url = "";
        String title = "";
		Intent intent = getIntent();
   
        if(intent != null)
        {
            url = intent.getStringExtra("google_cast");
            title = intent.getStringExtra("google_cast_title");
        }
        TextView headerTitle = (TextView)findViewById(android.R.id.title);
        // The header reuses the platform title id, so the layout must contain a TextView with
        // android.R.id.title.
        headerTitle.setText(title);
        
		mWeb = (WebView)findViewById(R.id.web);
		WebSettings webSettings = mWeb.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWeb.loadUrl(url);
		mWeb.setWebViewClient(new LegalWebViewClient());
	}
	
	@Override
    public void onDestroy() {
	    CastSessionHelper.release();
        // mWeb is assigned only in onCreate, so the check covers teardown when onCreate did not
        // reach that assignment.
        if (mWeb != null) {
            mWeb.destroy();
        }
        super.onDestroy();
    }
	
	// Keeps navigation to followed links inside this WebView
	private class LegalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {            
            view.loadUrl(url);
            // Returning true marks the URL as handled by the app, so WebView takes no action of
            // its own; the explicit loadUrl above is what displays it.
            return true;
        }
    }
}
