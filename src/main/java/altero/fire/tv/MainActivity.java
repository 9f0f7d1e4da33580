/*
 * Hosts the Cordova web app. Web view creation and the first page load are deferred until shortly
 * after the window attaches. The remote's back key is turned into a DOM "backbutton" event for the
 * page. A load error replaces the web view with an error panel offering retry and quit. While in
 * the foreground, the activity keeps the screen on and asks the audio system for low-latency mode.
 * The order is onCreate, then onAttachedToWindow, then deferredInit 250 ms later, which is where
 * mainWebview is first assigned.
 */
package altero.fire.tv;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;

public class MainActivity extends CordovaActivity {
    /**
     * Stays null until deferredInit runs, which is why dispatchKeyEvent checks it before use.
     */
    WebView mainWebview;
    private static final long DEFERRED_INIT_DELAY_MS = 250;
    /**
     * Fetched in onCreate so onResume and onPause can switch the latency parameter on and off.
     */
    private AudioManager mAudioManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // When asked to start in the background, move the task to the back right away
        Bundle extras = getIntent().getExtras();
        // Extras are null on a plain launch, and the flag defaults to false, so a normal start
        // stays in front.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
        // Error callbacks can arrive off the main thread, and view changes must run on it.
        runOnUiThread(() -> {
            mainWebview.setVisibility(View.GONE);
            // Inflated without a parent and attached later, beside the hidden web view. The
            // layout's own title and description stay in place unless the error is an offline one.
            final View errorView = getLayoutInflater().inflate(R.layout.error_view, null);

            // Only a failed host lookup or a failed connection gets the offline texts. Any other
            // code keeps the layout's defaults.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
                String offlineDescription = getResources().getString(R.string.error_offline_description);
                String title = getResources().getString(R.string.error_offline_title);
                ((TextView) errorView.findViewById(R.id.error_description)).setText(offlineDescription);
                ((TextView) errorView.findViewById(R.id.error_title)).setText(title);
            }

            errorView.findViewById(R.id.retry_button).setOnClickListener((view) -> {
                // recreate runs onCreate and window attachment again, so deferredInit reloads
                // launchUrl from scratch.
                recreate();
            });

            errorView.findViewById(R.id.quit_button).setOnClickListener((view) -> {
                finishAffinity();
            });

            ((ViewGroup)mainWebview.getParent()).addView(errorView);
        });
    }

    @Override
    public void onAttachedToWindow () {
        super.onAttachedToWindow();

        // Run the Cordova initialization shortly after the window is attached
        new Handler(Looper.getMainLooper()).postDelayed(this::deferredInit, DEFERRED_INIT_DELAY_MS);
    }

    private void deferredInit() {
        // Creates the Cordova view only if it does not exist yet, so init never runs twice.
        if (this.appView == null) {
            this.init();
        }

        mainWebview = (WebView) appView.getView();
        mainWebview.setInitialScale(100);
        this.loadUrl(launchUrl);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both DOWN and UP, so the activity never handles back itself. Only UP
        // fires the DOM event, giving one event per press, once deferredInit has made the web view.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Route back button click to the webview
            if (event.getAction() == KeyEvent.ACTION_UP && mainWebview != null) {
                mainWebview.evaluateJavascript("(function() { document.body.dispatchEvent(new Event(\"backbutton\")); })()", null);
            }

            // Returning true consumes both the DOWN and UP events of the back key.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only while resumed; onPause clears it, so the screen can sleep once the app is in
        // the background.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LOG.i(TAG, "onResume. Setting platform low audio latency mode. set_audio_low_latency=1");
        mAudioManager.setParameters("set_audio_low_latency=1;");
        // Read back right after setting, only to log what the platform reports.
        String latencyModeResponse = mAudioManager.getParameters("get_audio_low_latency");
        LOG.i(TAG, "onResume. Platform audio latency mode response. get_audio_low_latency=" + latencyModeResponse);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LOG.i(TAG, "onPause. Disabling platform low audio latency mode. set_audio_low_latency=0");
        mAudioManager.setParameters("set_audio_low_latency=0;");
        String latencyModeResponse = mAudioManager.getParameters("get_audio_low_latency");
        LOG.i(TAG, "onPause. Platform audio latency mode response. get_audio_low_latency=" + latencyModeResponse);
    }
}
