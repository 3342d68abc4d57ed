/*
 * Plays one of two web games in a WebView, chosen by an integer "game" extra on the launching
 * intent. That one value picks both the toolbar title and the URL. A value of 1 selects the first
 * game; any other value, including a missing extra, selects the second. The WebView is hidden
 * until the page finishes loading, and onResume logs the screen on each return to the foreground.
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

public class GamesWebViewActivity extends BaseActivity {

    private WebView webView;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games_web_view);
        // Starts at 0, so a missing or unreadable extra shows the second game.
        int game=0;

        // When the intent carries no extras, getExtras returns null and the getInt call throws.
        // The empty catch absorbs this and leaves game at 0. A bundle that lacks the key also
        // yields 0.
        try{
            Bundle extras = getIntent().getExtras();
            game = extras.getInt("game");
        }catch (Exception ignored){}

        if(game == 1)
            setupToolbar(findViewById(R.id.toolbar),getString(R.string.space_crash),R.drawable.ic_games);
        else
            setupToolbar(findViewById(R.id.toolbar),getString(R.string.space_jump),R.drawable.ic_games);
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // The game pages need scripts to run, so JavaScript is enabled here.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }
        });
        // The view is hidden before loadUrl so it cannot appear before onPageFinished makes it
        // visible.
        webView.setVisibility(View.INVISIBLE);
        if(game == 1)
            webView.loadUrl("https://app.example/uploads/games/Flappy/index.html");
        else
            webView.loadUrl("https://app.example/uploads/games/spacejump/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The class simple name serves as both the event name and the tracked screen name.
        AppEventsLogger.newLogger(this).logEvent(GamesWebViewActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(GamesWebViewActivity.class.getSimpleName());
    }
}
