/*
 * Shows a fixed instructions web page in a WebView with JavaScript off, keeping the view invisible
 * until the page finishes loading. The toolbar's back area finishes the activity, and each resume
 * logs a screen event to the app-events logger and to the application's tracker.
 */
package lk.dialog.ewallet.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;

public class InstructionWebViewActivity extends BaseActivity {
    private WebView webView;


    /**
     * Fills the toolbar's title and icon and makes its back area close the activity.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbar.findViewById(R.id.ivImage)).setBackgroundResource(icon);

        RelativeLayout back = (RelativeLayout) toolbar.findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction_web_view);

        setupToolbar((RelativeLayout) findViewById(R.id.toolbar),
                getString(R.string.instructions),
                R.drawable.ic_information);




        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        // Reveals the view only once loading ends, so a partly drawn page stays hidden.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }
        });

        webView.setVisibility(View.INVISIBLE);

        webView.loadUrl("https://mobileapi.example/wallet/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, including returns from other activities, not only at creation.
        AppEventsLogger.newLogger(this).logEvent(InstructionWebViewActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(InstructionWebViewActivity.class.getSimpleName());
    }
}
