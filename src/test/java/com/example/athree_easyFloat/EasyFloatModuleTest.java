/*
 * Robolectric tests that drive easyFloatWXModule through show(options, callback) and simulated
 * touches on the floating icon. They then check the icon and panel windows, the saved session file
 * and preferences, the services started or stopped, and what reaches the panel's WebView and the
 * JS callback. setUp resets static fields by reflection so each test starts as a fresh process
 * would, and tearDown closes the float session. The helpers run the main looper after every step;
 * waitFor also sleeps, so work that FloatSession's file thread posts back gets its turn.
 */
package com.example.athree_easyFloat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_easyFloatWXModule.R;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.lzf.easyfloat.widget.BaseSwitchView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.test.moveicons.Constants;
import com.test.moveicons.FloatBounds;
import com.test.moveicons.FloatSession;
import com.test.moveicons.NetworkKeepAliveService;
import com.test.moveicons.PreferenceUtils;
import com.test.moveicons.WebEasyFloats;
import com.test.moveicons.WebViewUtils;
import com.test.moveicons.ocr.CaptureService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The float plugin driven as the uni-app runtime drives it: module.show(options, callback) and the user's touches. */
@RunWith(RobolectricTestRunner.class)
public class EasyFloatModuleTest {
    /**
     * Float tags for EasyFloat and FloatingWindowManager lookups: ICON is the draggable icon and
     * PANEL the WebView panel it toggles.
     */
    private static final String ICON = "MainActivity";
    private static final String PANEL = "WebEasyFloat";
    /**
     * Collects every payload the module sends, one-shot or keep-alive, so tests can count them;
     * goRankReachesTheCallback expects exactly one.
     */
    private final List<Object> answers = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        @Override public void invoke(Object data) { answers.add(data); }
        @Override public void invokeAndKeepAlive(Object data) { answers.add(data); }
    };
    private Application app;
    private Activity activity;
    private easyFloatWXModule module;

    @Before
    public void setUp() throws Exception {
        // Overlays are allowed by default so show creates the icon at once; the permission test
        // turns this off itself.
        ShadowSettings.setCanDrawOverlays(true);
        // Process-wide state a new process starts without.
        setStatic(FloatSession.class, "loaded", false);
        setStatic(FloatSession.class, "creating", false);
        setStatic(WebViewUtils.class, "networkReceiver", null);
        setStatic(WebViewUtils.class, "currentWebView", null);
        // Static, so it is reset here like the reflected fields to stop one test's value reaching
        // the next.
        easyFloatWXModule.isheng = 0;
        app = (Application) Robolectric.buildActivity(Activity.class).get().getApplicationContext();
        // The set-up activity is the one newModule hands to WXSDKInstance, so it must exist before
        // the module is built.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = newModule();
    }

    @After
    public void tearDown() {
        FloatSession.close(app);
        // Runs whatever close posted to the main thread before Robolectric resets.
        idle();
    }

    @Test
    public void showMakesTheIconAndSavesTheSession() throws Exception {
        // The season given here must reach float-session.json in the files dir, which the next
        // lines read back.
        show("{\"app\":\"tft\",\"season\":\"s14\"}");
        assertTrue(EasyFloat.isShow(ICON));
        assertTrue(FloatSession.isEnabled(app));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "float-session.json").toPath()), "UTF-8");
        assertEquals("s14", JSON.parseObject(saved).getString("season"));
        assertEquals(NetworkKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // One receiver however often show is called, none once the module is destroyed.
        show("{\"app\":\"tft\"}");
        Intent turned = new Intent(Intent.ACTION_CONFIGURATION_CHANGED);
        assertEquals(1, shadowOf(app).getReceiversForIntent(turned).size());
        module.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(turned).size());
    }

    @Test
    public void iconClickOpensThePanelWithTheDataThenHidesIt() {
        // The non-blank augmentData makes the capture entry visible, and dataObj is what the
        // finished page later receives as window.dataUpdate({"hp":3}).
        show("{\"dataObj\":{\"hp\":3},\"augmentData\":\"[]\"}");
        clickIcon();
        assertTrue(EasyFloat.isShow(PANEL));
        ShadowWebView web = shadowOf(WebEasyFloats.webview);
        assertEquals(Constants.getUrl(), web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, captureEntry().getVisibility());
        pageFinished();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.dataUpdate({\"hp\":3});"));
        clickIcon();
        assertFalse(EasyFloat.isShow(PANEL));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void panelOpensBesideTheIconOnAPhoneScreen() {
        show("{}");
        // the icon at y 250, then dropped at 1200 (where the panel was), then at 2000
        for (int drop : new int[] {0, 950, 800}) {
            if (drop > 0) drag(10, 10 + drop);
            clickIcon();
            assertTrue(EasyFloat.isShow(PANEL));
            // In each position the panel must open beside the icon without overlapping it.
            assertFalse(Rect.intersects(bounds(PANEL), bounds(ICON)));
            clickIcon();
            assertFalse(EasyFloat.isShow(PANEL));
        }
        clickIcon();
        // With the icon left at 2000 near the bottom, the panel has to open above it.
        assertTrue(bounds(PANEL).bottom <= bounds(ICON).top);
    }

    @Test
    public void withoutOverlayPermissionTheUserIsSentToTheSettings() throws Exception {
        // One refused and one granted round, each answering the dialog's positive button and the
        // settings screen it opens.
        for (boolean grant : new boolean[] {false, true}) {
            ShadowSettings.setCanDrawOverlays(false);
            module.show(JSON.parseObject("{}"), callback);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Polled, since the settings request may be started only after posted work runs.
            waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
            ShadowSettings.setCanDrawOverlays(grant);
            // The result code is RESULT_CANCELED in both rounds, so whether the icon and session
            // appear follows only the permission set just before.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            idle();
            assertEquals(grant, EasyFloat.getFloatView(ICON) != null);
            assertEquals(grant, FloatSession.isEnabled(app));
        }
        // The granted round must have written the session file.
        assertTrue(new File(app.getFilesDir(), "float-session.json").exists());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void turningToLandscapeMovesAnIconDroppedLowToTheCorner() throws Exception {
        show("{}");
        // The finger moves 1750 from y 10, which leaves the icon low on the tall screen.
        drag(10, 1760);
        // The orientation listener is private, so it is reached by reflection to feed it a 270
        // degree reading.
        java.lang.reflect.Field listener = easyFloatWXModule.class.getDeclaredField("mOrientationListener");
        listener.setAccessible(true);
        ((OrientationEventListener) listener.get(module)).onOrientationChanged(270);
        // The sensor callback returns at once; the icon moves a second later.
        assertNotEquals(30, FloatingWindowManager.INSTANCE.getHelper(ICON).getParams().y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(50, FloatingWindowManager.INSTANCE.getHelper(ICON).getParams().x);
        assertEquals(30, FloatingWindowManager.INSTANCE.getHelper(ICON).getParams().y);
    }

    @Test
    public void droppingTheIconOnTheCloseAreaEndsTheSession() {
        show("{}");
        clickIcon();
        // Drains stop records left by earlier steps so only the stops caused by the drop are
        // counted below.
        while (shadowOf(app).getNextStoppedService() != null) { }
        // Two pixels above the screen bottom, where the close area sits.
        int bottom = app.getResources().getDisplayMetrics().heightPixels - 2;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A 90 px move starts a drag, which adds the close area with its first label.
        touch(MotionEvent.ACTION_MOVE, 10, 100);
        BaseSwitchView close = closeArea();
        assertEquals("删除浮窗", ((TextView) close.findViewById(R.id.tv_delete)).getText().toString());
        touch(MotionEvent.ACTION_MOVE, 10, bottom);
        // Only after a move inside the close area does the label change and a 60 ms vibration run.
        touch(MotionEvent.ACTION_MOVE, 12, bottom);
        assertEquals("松手删除", ((TextView) close.findViewById(R.id.tv_delete)).getText().toString());
        assertEquals(60L, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        // Lifting the finger there removes the close area, icon and panel, turns the session off
        // and stops both services.
        touch(MotionEvent.ACTION_UP, 12, bottom);
        assertNull(closeArea());
        assertNull(EasyFloat.getFloatView(ICON));
        assertNull(EasyFloat.getFloatView(PANEL));
        assertFalse(FloatSession.isEnabled(app));
        Set<String> stopped = new HashSet<>();
        // Stop records are gathered into a set so the order the two services stop in does not
        // matter.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.contains(CaptureService.class.getName()));
        assertTrue(stopped.contains(NetworkKeepAliveService.class.getName()));
    }

    @Test
    public void dragEndKeepsTheIconOnScreenAndSavesItsPosition() {
        show("{}");
        // A finger at x 5000 is far past the right edge, so the icon must be clamped to
        // widthPixels minus its width. That x and y must be saved; the default of -1 would fail
        // the equality.
        drag(5000, 20);
        WindowManager.LayoutParams params = FloatingWindowManager.INSTANCE.getHelper(ICON).getParams();
        int width = EasyFloat.getFloatView(ICON).getWidth();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels - width, params.x);
        assertEquals(params.x, PreferenceUtils.getInt(app, "float_icon_x", -1));
        assertEquals(params.y, PreferenceUtils.getInt(app, "float_icon_y", -1));
        assertTrue(FloatSession.isEnabled(app));
    }

    @Test
    public void resetAndSeturl() {
        show("{}");
        clickIcon();
        // The icon is moved off its default first so reset has something to undo: icon back at
        // (40, 250) and panel at (50, 0).
        EasyFloat.updateFloat(ICON, 100, 120);
        module.reset();
        assertEquals(40, FloatingWindowManager.INSTANCE.getHelper(ICON).getParams().x);
        assertEquals(250, FloatingWindowManager.INSTANCE.getHelper(ICON).getParams().y);
        assertEquals(50, FloatingWindowManager.INSTANCE.getHelper(PANEL).getParams().x);
        assertEquals(0, FloatingWindowManager.INSTANCE.getHelper(PANEL).getParams().y);
        module.seturl("https://example.com/rank");
        assertEquals("https://example.com/rank", shadowOf(WebEasyFloats.webview).getLastLoadedUrl());
    }

    @Test
    public void resumeRestoresASavedSession() throws Exception {
        show("{\"season\":\"s14\",\"app\":\"tft\"}");
        // As after a process restart: the icon gone, the options forgotten, the session still on.
        EasyFloat.dismiss(ICON);
        setStatic(FloatSession.class, "loaded", false);
        Constants.season = null;
        easyFloatWXModule resumed = newModule();
        // Resume reads the saved session back on the file thread, so the icon is waited for before
        // checking the restored season and activity.
        resumed.onActivityResume();
        waitFor(() -> EasyFloat.getFloatView(ICON) != null);
        assertEquals("s14", Constants.season);
        assertSame(activity, easyFloatWXModule.Mainactivity);
    }

    @Test
    public void networkRecoveredAfterALossRefreshesThePanel() {
        show("{}");
        clickIcon();
        String page = shadowOf(WebEasyFloats.webview).getLastLoadedUrl();
        // The service is created and started by hand with start id 1; it must go foreground and
        // register exactly one network callback.
        ServiceController<NetworkKeepAliveService> service =
                Robolectric.buildService(NetworkKeepAliveService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Set<ConnectivityManager.NetworkCallback> callbacks = shadowOf(connectivity).getNetworkCallbacks();
        assertEquals(1, callbacks.size());
        ConnectivityManager.NetworkCallback network = callbacks.iterator().next();
        // A network becoming available without a loss before it must leave the loaded page as it
        // was.
        network.onAvailable(ShadowNetwork.newInstance(1));
        idle();
        assertEquals(page, shadowOf(WebEasyFloats.webview).getLastLoadedUrl());
        network.onLost(ShadowNetwork.newInstance(1));
        // After a loss, a new network must make the panel load a javascript: URL to refresh the
        // page.
        network.onAvailable(ShadowNetwork.newInstance(2));
        idle();
        assertTrue(shadowOf(WebEasyFloats.webview).getLastLoadedUrl().startsWith("javascript:"));
        // Destroying the service must unregister its network callback.
        service.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aGameInFrontMakesTheFinishedPageReloadItsImages() {
        show("{}");
        clickIcon();
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        // The app in front is first a launcher and then a game package; only the package whose
        // name contains "game" should make the finished page load the image-reload script.
        for (String front : new String[] {"com.android.launcher", "com.tencent.tmgp.sgame"}) {
            shadowOf(usage).addEvent(front, System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED);
            pageFinished();
            // The check after page finish is delayed, so one second of looper time passes before
            // the URL is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(front.contains("game"), shadowOf(WebEasyFloats.webview).getLastLoadedUrl().contains("img.src = src"));
        }
    }

    @Test
    public void goRankReachesTheCallback() {
        show("{}");
        clickIcon();
        ((WebViewUtils.JSInterface) shadowOf(WebEasyFloats.webview).getJavascriptInterface("APPJS")).goRank();
        assertEquals(1, answers.size());
        assertEquals("goRank", ((JSONObject) answers.get(0)).getString("type"));
    }

    @Test
    public void fitKeepsWindowsOnScreen() {
        // Arguments are x, y, width, height, then the screen's width and height. A window already
        // inside comes back unchanged.
        assertArrayEquals(new int[]{100, 200, 500, 400}, FloatBounds.fit(100, 200, 500, 400, 1080, 1920, 0, 0));
        // Overflowing the right edge pulls x to 1080 - 500 = 580, and y -30 is raised to 0.
        assertArrayEquals(new int[]{580, 0, 500, 400}, FloatBounds.fit(900, -30, 500, 400, 1080, 1920, 0, 0));
        // The 2000 width is cut to the 1080 screen at x 0, and y 5000 drops to 1920 - 400 = 1520.
        assertArrayEquals(new int[]{0, 1520, 1080, 400}, FloatBounds.fit(-5, 5000, 2000, 400, 1080, 1920, 0, 0));
        // The result matches raising 100 x 100 to the 400 x 200 given last and then cutting the
        // width to the 320 px screen.
        assertArrayEquals(new int[]{0, 0, 320, 200}, FloatBounds.fit(50, 0, 100, 100, 320, 480, 400, 200));
    }

    @Test
    public void injectionWaitsForThePageAndRetries() {
        // With teams present, the first script only asks whether the page's initTeamsFromPlugin
        // exists and sends no dataUpdate yet.
        show("{\"teams\":[1]}");
        clickIcon();
        ShadowWebView web = shadowOf(WebEasyFloats.webview);
        pageFinished();
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains("typeof window.initTeamsFromPlugin!=='function'"));
        assertFalse(script.contains("window.dataUpdate"));
        // "waiting" is asked again after 250 ms, up to 20 attempts in all.
        for (int attempt = 1; attempt < 20; attempt++) {
            ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
            answer.onReceiveValue("\"waiting\"");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertNotSame(answer, web.getLastEvaluatedJavascriptCallback());
        }
        ValueCallback<String> last = web.getLastEvaluatedJavascriptCallback();
        // The twentieth "waiting" answer is the last attempt and schedules nothing more.
        last.onReceiveValue("\"waiting\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(last, web.getLastEvaluatedJavascriptCallback());
        // A newer sync takes over: the older chain's answer retries nothing.
        WebViewUtils.syncDataToWebView();
        idle();
        ValueCallback<String> newer = web.getLastEvaluatedJavascriptCallback();
        last.onReceiveValue("\"waiting\"");
        newer.onReceiveValue("\"ok\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(newer, web.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void panelRetriesOnceAfterAFailedCreationUnlessCancelled() {
        // Blank ratings, which later hide the capture entry, and overlays refused so the first
        // panel creation fails.
        Constants.augmentData = " ";
        ShadowSettings.setCanDrawOverlays(false);
        WebEasyFloats.EasyFloatweb(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        // Cancelling before the one-second retry means no panel appears afterwards.
        WebEasyFloats.cancelRecovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(EasyFloat.getFloatView(PANEL));
        ShadowSettings.setCanDrawOverlays(false);
        WebEasyFloats.EasyFloatweb(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        // Without the cancel, the single retry runs once overlays are allowed again and shows the
        // panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(EasyFloat.isShow(PANEL));
        // Blank ratings: no capture entry.
        assertEquals(View.GONE, captureEntry().getVisibility());
    }

    private easyFloatWXModule newModule() {
        easyFloatWXModule created = new easyFloatWXModule();
        // The module talks to the host through its WXSDKInstance, which must wrap the set-up
        // activity.
        created.mWXSDKInstance = new WXSDKInstance(activity);
        return created;
    }

    private void show(String options) {
        module.show(JSON.parseObject(options), callback);
        // The icon may appear only after FloatSession's file thread posts back, so plain idling is
        // not enough.
        waitFor(() -> EasyFloat.getFloatView(ICON) != null);
        idle();
    }

    private void clickIcon() {
        // The icon's tap target is the view with id ivClose.
        EasyFloat.getFloatView(ICON).findViewById(R.id.ivClose).performClick();
        idle();
    }

    private void pageFinished() {
        ShadowWebView web = shadowOf(WebEasyFloats.webview);
        web.getWebViewClient().onPageFinished(WebEasyFloats.webview, web.getLastLoadedUrl());
        idle();
    }

    private TextView captureEntry() {
        return EasyFloat.getFloatView(PANEL).findViewById(R.id.tv_capture);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event with no meta state, recycled after dispatch so the pool is not
        // drained.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        EasyFloat.getFloatView(ICON).dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Drags the icon from a touch at (10, 10) and drops it where the finger is at (x, y). */
    private void drag(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private static Rect bounds(String tag) {
        WindowManager.LayoutParams params = FloatingWindowManager.INSTANCE.getHelper(tag).getParams();
        View view = EasyFloat.getFloatView(tag);
        // Screen rectangle from the window's origin and the view's laid-out size, used for the
        // overlap and above-or-below checks.
        return new Rect(params.x, params.y, params.x + view.getWidth(), params.y + view.getHeight());
    }

    private BaseSwitchView closeArea() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // The close area is the only BaseSwitchView among the window manager's views; null
            // once it has been removed.
            if (view instanceof BaseSwitchView) return (BaseSwitchView) view;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets FloatSession's file thread finish, running what it posts to the main thread. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of idle plus 10 ms, about five seconds, before the final assert fails
        // the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null target because the field is static; setAccessible lets private fields be reset.
        field.set(null, value);
    }
}
