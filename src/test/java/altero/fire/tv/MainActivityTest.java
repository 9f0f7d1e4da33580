/*
 * Drives MainActivity under Robolectric from the launcher intent that the manifest declares, and
 * checks its start-up, back key, load-error view, screen flag and audio setting. start takes the
 * activity from create through visible, but the paused main looper keeps its delayed work queued,
 * so tests can see the state before the deferred init. launch then idles the looper for a second
 * so that the web view exists. plugin and execute are public because the plugin test classes use
 * them: plugin launches a fresh app on every call and takes a registered plugin from its Cordova
 * web view, and execute blocks until that plugin answers.
 */
package altero.fire.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL that the web view must load first, both on launch and after a retry recreates the
     * activity.
     */
    private static final String START_PAGE = "https://localhost/index.html";

    /** The intent that the manifest's launcher entry starts the app with. */
    private static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no activity handles MAIN with the LAUNCHER
        // category, so the tests start the activity exactly as the home screen would.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Runs what the main thread has due in the next second, the deferred init (250 ms) among it. */
    private static void runDeferredInit() {
        // idleFor moves the paused looper's clock forward and runs every message posted with a
        // delay up to that time; any init deferred for longer than one second would leave
        // mainWebview null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the app from its launcher intent; its deferred init is still to come. */
    private static ActivityController<MainActivity> start() {
        // setup runs create, start, postCreate, resume and visible, but none of the delayed
        // messages, so mainWebview is still null when it returns.
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
    }

    /** Starts the app from its launcher intent and lets its deferred init run. */
    private static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = start();
        runDeferredInit();
        return controller;
    }

    /** The plugin that the launched app registered under name in config.xml. */
    public static CordovaPlugin plugin(String name) {
        // Reads the activity's appView field by reflection, so renaming that field breaks every
        // plugin test; each call launches and initializes a new activity.
        CordovaWebView appView = ReflectionHelpers.getField(launch().get(), "appView");
        return appView.getPluginManager().getPlugin(name);
    }

    /** Runs action on plugin and waits for the result that it sends back from Cordova's thread pool. */
    public static PluginResult execute(CordovaPlugin plugin, String action, JSONArray args) throws Exception {
        CompletableFuture<PluginResult> result = new CompletableFuture<>();
        // assertTrue checks that the plugin knows the action; without it, an unknown action would
        // leave the future pending until the 20-second timeout.
        assertTrue(plugin.execute(action, args, new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                // complete keeps only the first result, so later results from a plugin that keeps
                // its callback are ignored.
                result.complete(pluginResult);
            }
        }));
        // get throws TimeoutException after 20 seconds with no answer, so the test fails instead
        // of hanging.
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void launchLoadsTheStartPageAfterTheDeferredInit() {
        ActivityController<MainActivity> controller = start();
        // A null web view right after setup shows that the web view is made by the delayed work,
        // not during the lifecycle calls.
        assertNull(controller.get().mainWebview);
        assertFalse(shadowOf(controller.get()).isTaskMovedToBack());

        runDeferredInit();
        assertEquals(START_PAGE, shadowOf(controller.get().mainWebview).getLastLoadedUrl());
    }

    @Test
    public void startInBackgroundMovesTheTaskToTheBack() {
        Intent intent = launcherIntent().putExtra("cdvStartInBackground", true);
        // Only create is called, so the move to the back has to happen in onCreate, before the
        // activity is ever resumed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backKeyIsConsumedAndOnlyItsUpFiresTheDomEvent() {
        ActivityController<MainActivity> controller = start();
        // Pressed before the deferred init has made the web view
        assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        runDeferredInit();
        MainActivity activity = controller.get();

        // The down half of the press is consumed but runs no JavaScript, so one press fires the
        // event exactly once.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(shadowOf(activity.mainWebview).getLastEvaluatedJavascript());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity.mainWebview).getLastEvaluatedJavascript().contains("new Event(\"backbutton\")"));
        // Consuming the key keeps the default back handling from finishing the activity.
        assertFalse(activity.isFinishing());

        // Keys other than back are not consumed and pass on to the default handling.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    }

    /** Delivers a load error to the launched app the way the WebView does. */
    private static MainActivity loadError(ActivityController<MainActivity> controller, int errorCode) {
        WebView webView = controller.get().mainWebview;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // onPageStarted comes first so the client sees a load in progress, as a WebView reports
        // it, and only then the error; idle runs whatever the client posted to the main looper
        // before the asserts.
        client.onPageStarted(webView, START_PAGE, null);
        client.onReceivedError(webView, errorCode, "failed", START_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the activity back from the controller, which holds the new instance after a retry
        // has recreated it.
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        // Throws ClassCastException if the view with id is not a TextView, and
        // NullPointerException if the current layout lacks it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loadErrorShowsTheErrorViewWhoseRetryReloadsAndQuitFinishes() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = loadError(controller, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(View.GONE, activity.mainWebview.getVisibility());
        // The error title sits two levels below the web view's parent, so the error view is added
        // beside the hidden web view.
        assertEquals(activity.mainWebview.getParent(), activity.findViewById(R.id.error_title).getParent().getParent());
        assertEquals(activity.getString(R.string.error_offline_title), text(activity, R.id.error_title));
        assertEquals(activity.getString(R.string.error_offline_description), text(activity, R.id.error_description));

        activity.findViewById(R.id.retry_button).performClick();
        // The retry gives a new activity, whose own deferred init has to run before it loads the
        // start page.
        runDeferredInit();
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(START_PAGE, shadowOf(recreated.mainWebview).getLastLoadedUrl());

        // A connect error shows the same offline texts as a host-lookup error, while the timeout
        // in the next test gets the default texts.
        loadError(controller, WebViewClient.ERROR_CONNECT);
        assertEquals(activity.getString(R.string.error_offline_title), text(recreated, R.id.error_title));
        recreated.findViewById(R.id.quit_button).performClick();
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void otherLoadErrorsKeepTheDefaultTexts() {
        MainActivity activity = loadError(launch(), WebViewClient.ERROR_TIMEOUT);
        assertEquals(activity.getString(R.string.error_default_title), text(activity, R.id.error_title));
        assertEquals(activity.getString(R.string.error_default_description), text(activity, R.id.error_description));
    }

    @Test
    public void resumeKeepsTheScreenOnWithLowLatencyAudioAndPauseUndoesBoth() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is masked out instead of
        // compared whole.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // ShadowAudioManager keeps the parameters passed to setParameters, so the key reads back
        // the value last written.
        assertEquals("1", shadowOf(audio).getParameter("set_audio_low_latency"));

        controller.pause();
        // After pause, the same bit is clear and the audio key reads 0.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("0", shadowOf(audio).getParameter("set_audio_low_latency"));
    }
}
