/*
 * Drives BrightPlugin end to end under Robolectric: each test launches MainActivity, takes the
 * Cordova plugin manager from the activity's WebView and sends actions through PluginManager.exec
 * as the page would. Replies are read back as the last JavaScript the shadowed WebView evaluated,
 * while effects are checked in Settings.System, the window's brightness attribute, registered
 * content observers and the plugin's own fields. Each settings write and exec drains the main
 * looper, so observer callbacks and posted replies have run before an assertion. Lifecycle tests
 * push the activity through pause, stop, restart and resume to reach the plugin's lifecycle hooks.
 */
package com.plugin.sytembright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.dranolix.bioaccess.MainActivity;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs each job as the page calls it, through the app as Cordova joins it. */
@RunWith(RobolectricTestRunner.class)
public class BrightPluginTest {
    private static final String URL = "file:///android_asset/www/index.html";
    /**
     * A JSON array with one empty string, for actions whose argument value the tests ignore.
     */
    private static final String EMPTY = "[\"\"]";
    /**
     * Content URI of the brightness setting, used to find the observers registered on it.
     */
    private static final Uri BRIGHTNESS = Settings.System.getUriFor("screen_brightness");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ContentResolver resolver;
    private WebView webView;
    private PluginManager plugins;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the Cordova WebView already exists.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        resolver = activity.getContentResolver();
        // The WebView is the first child of the content view, and the next line requires it to be
        // Cordova's engine view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        plugins = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager();
        // What a real WebView and cordova.js do once the page has loaded.
        webView.getWebViewClient().onPageStarted(webView, URL, null);
        webView.getWebViewClient().onPageFinished(webView, URL);
        // The prompt's reply is discarded, because replies are read from evaluated JavaScript
        // instead.
        webView.getWebChromeClient().onJsPrompt(webView, URL, "", "gap_init:3", new JsPromptResult(r -> { }));
        // Each test starts in manual mode (0) at brightness 100, the values the restore tests
        // expect back.
        put(Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        put(Settings.System.SCREEN_BRIGHTNESS, 100);
    }

    @After
    public void close() {
        controller.destroy();
    }

    @Test
    public void startResolvesThePluginAndAnswersThePage() {
        assertTrue(plugins.getPlugin("BrightPlugin") instanceof BrightPlugin);
        put(Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // The mode comes back as a string, so 1 is answered as "1".
        assertEquals(ok("1"), exec("getPhoneScreenMode", EMPTY));
    }

    @Test
    public void getCheckPermissionAnswersWhetherSettingsMayBeWritten() {
        // MODE_ERRORED plays a refused write-settings grant and MODE_ALLOWED a granted one.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        assertEquals(ok("false"), exec("getCheckPermission", EMPTY));
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        assertEquals(ok("true"), exec("getCheckPermission", EMPTY));
    }

    @Test
    public void checkPermissionOpensTheSettingsScreenOnlyWhenRefused() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        exec("checkPermission", EMPTY);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        // The intent names this app's own package.
        assertEquals(Uri.parse("package:com.dranolix.bioaccess"), started.getData());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        exec("checkPermission", EMPTY);
        // With the grant in place nothing is started, so the started-activity queue is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getPhoneScreenModeKeepsTheModeForTheRestore() {
        put(Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        assertEquals(ok("1"), exec("getPhoneScreenMode", EMPTY));
        exec("cancelBright", EMPTY);
        put(Settings.System.SCREEN_BRIGHTNESS, 200);
        // The mode read by getPhoneScreenMode is what stop restores: after cancelBright switched
        // to manual and the slider moved to 200, stopping puts back mode 1 and brightness 100.
        controller.pause().stop();
        assertEquals(1, get(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(100, get(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void setPhoneScreenModeWritesTheModeAndRefusesText() {
        exec("setPhoneScreenMode", "[\"1\"]");
        assertEquals(1, get(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Text that is not a number gets an error reply rather than OK and leaves the mode at 1.
        assertTrue(exec("setPhoneScreenMode", "[\"x\"]").startsWith("cordova.callbackFromNative('cb1',false,9,"));
        assertEquals(1, get(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void cancelBrightSwitchesToManualAndWatches() {
        put(Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        exec("cancelBright", EMPTY);
        assertEquals(0, get(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // cancelBright records the brightness as it stood, 100 from setup.
        assertEquals(Integer.valueOf(100), plugin().systemBrightness);
        assertFalse(shadowOf(resolver).getContentObservers(BRIGHTNESS).isEmpty());
    }

    @Test
    public void brightnessChangeCountsTheSliderAndClearsTheOverride() {
        exec("cancelBright", EMPTY);
        // A window override is set by hand so the observer can be seen clearing it to -1, which
        // defers to the system setting.
        activity.getWindow().getAttributes().screenBrightness = 0.5f;
        assertFalse(plugin().brightnessChanged);
        // put drains the looper, so the observer's onChange has run before the next assertion.
        put(Settings.System.SCREEN_BRIGHTNESS, 200);
        assertTrue(plugin().brightnessChanged);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void onStopPutsBackTheRecordedBrightness() {
        exec("cancelBright", EMPTY);
        put(Settings.System.SCREEN_BRIGHTNESS, 200);
        controller.pause().stop();
        // Stop writes back the recorded 100 but keeps the slider's 200 in qrcodeBrightness.
        assertEquals(100, get(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(200, plugin().qrcodeBrightness);
    }

    @Test
    public void onResumeSetsTheWindowOrWritesBackTheMovedSlider() {
        exec("cancelBright", EMPTY);
        leaveAndComeBack();
        // With the slider untouched, resume sets the window to 0.5; once the slider moves to 200,
        // resume writes 200 to the setting instead.
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        put(Settings.System.SCREEN_BRIGHTNESS, 200);
        leaveAndComeBack();
        assertEquals(200, get(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void cancelObserveStopsWatchingAndPutsBackTheBrightness() {
        exec("cancelBright", EMPTY);
        leaveAndComeBack();
        exec("cancelObserve", EMPTY);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The second round checks that cancelObserve also restores the recorded 100, drops the
        // observers and clears qrCodeActivity.
        exec("cancelBright", EMPTY);
        put(Settings.System.SCREEN_BRIGHTNESS, 200);
        exec("cancelObserve", EMPTY);
        assertEquals(100, get(Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(shadowOf(resolver).getContentObservers(BRIGHTNESS).isEmpty());
        assertFalse(plugin().qrCodeActivity);
    }

    @Test
    public void unknownActionsAndMissingArgumentsAreErrors() {
        assertEquals("cordova.callbackFromNative('cb1',false,7,[\"Invalid action\"],false);", exec("brighten", EMPTY));
        // An empty argument array makes cancelBright answer with a JSON error instead of running.
        assertEquals("cordova.callbackFromNative('cb1',false,8,[\"JSON error\"],false);", exec("cancelBright", "[]"));
    }

    /**
     * Every call uses callback id cb1, so reply strings compare verbatim; the looper is drained so
     * the reply has been evaluated.
     */
    private String exec(String action, String args) {
        plugins.exec("BrightPlugin", action, "cb1", args);
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static String ok(String message) {
        return "cordova.callbackFromNative('cb1',true,1,[\"" + message + "\"],false);";
    }

    private BrightPlugin plugin() {
        return (BrightPlugin) plugins.getPlugin("BrightPlugin");
    }

    /**
     * Stop and restart reach the plugin's onStop and onResume; idling after each lets queued work
     * finish.
     */
    private void leaveAndComeBack() {
        controller.pause().stop();
        idle();
        controller.restart().resume();
        idle();
    }

    /**
     * Robolectric's AppOpsManager shadow records the mode for this app's uid and package.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private void put(String name, int value) {
        Settings.System.putInt(resolver, name, value);
        idle();
    }

    private int get(String name) {
        // A setting never written reads as -1.
        return Settings.System.getInt(resolver, name, -1);
    }

    /**
     * Runs the tasks queued on the main looper, content observer callbacks among them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
