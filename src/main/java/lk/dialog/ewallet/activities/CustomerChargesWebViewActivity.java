/*
 * Shows a customer charges web page in a full-screen WebView under a toolbar, picking one of three
 * pages by the language stored in AppPreferences. onCreate reads that language once and uses it
 * twice: to build the locale for the toolbar title through getLocalizedString, and to choose which
 * URL to load. The WebView stays invisible until its client reports that the page has finished
 * loading. onResume logs an app event and tracks the screen every time the activity comes to the
 * foreground.
 */
package lk.dialog.ewallet.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import java.util.Locale;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.AppPreferences;

public class CustomerChargesWebViewActivity extends BaseActivity {

    private WebView webView;

    /**
     * Fills the toolbar layout. It sets the title text and the icon background, and makes the back
     * area close this activity with finish(). The layout passed in must contain tvTitle, ivImage
     * and back views.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int image) {

        TextView titleView = toolbar.findViewById(R.id.tvTitle);
        titleView.setText(title);
        ImageView imageView = toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(image);
        RelativeLayout btBack = toolbar.findViewById(R.id.back);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Reads a string resource in the given locale instead of the device locale. It copies the
     * current configuration, sets the locale on the copy, and reads the text through a context
     * built from that copy. Working on a copy leaves this activity's own configuration unchanged.
     */
    public String getLocalizedString(Locale desiredLocale,int resId) {
        Resources resources = getResources();
        Configuration conf = new Configuration(resources.getConfiguration());
        conf.setLocale(desiredLocale);
        Context localizedContext = createConfigurationContext(conf);
        return localizedContext.getText(resId).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences appPreferences = new AppPreferences(CustomerChargesWebViewActivity.this);
        setContentView(R.layout.activity_customer_charges_web_view);
        // The title follows the stored app language even when the device locale differs.
        Locale locale = new Locale(appPreferences.getLanguage());
        setupToolbar(findViewById(R.id.toolbar),getLocalizedString(locale,R.string.customer_charges),R.drawable.ic_information);
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The page is shown only once loading finishes, so partly drawn content is never visible.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }
        });
        webView.setVisibility(View.INVISIBLE);

        // The match ignores case, so "SI" also picks the first page. Any value other than "si" or
        // "ta", including an unknown code, falls back to the default page.
        if(appPreferences.getLanguage().equalsIgnoreCase("si")) {
            webView.loadUrl("https://app.example/wallet/customer_si.html");
        }
        else if(appPreferences.getLanguage().equalsIgnoreCase("ta")){
            webView.loadUrl("https://app.example/wallet/customer_ta.html");
        }
        else{
            webView.loadUrl("https://app.example/wallet/customer.html");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.newLogger(this).logEvent(CustomerChargesWebViewActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(CustomerChargesWebViewActivity.class.getSimpleName());
    }
}
