/*
 * Manages one floating icon overlay and the options behind it, and keeps them across process
 * restarts. open applies the options to the shared Constants fields, saves them to a JSON file on
 * a background thread, and then shows or creates the icon. restore reads that file back when the
 * enabled preference is set, and close tears everything down. open, restore and close each bump a
 * generation counter, and every callback posted back to the main thread checks it, so a superseded
 * request's result is ignored. When the icon is created or re-shown, the session also sets the
 * enabled preference, keeps the icon on screen and starts a keep-alive service.
 */
package com.test.moveicons;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.example.athree_easyFloat.easyFloatWXModule;
import com.example.athree_easyFloatWXModule.R;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.core.FloatingWindowHelper;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnTouchRangeListener;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.lzf.easyfloat.utils.DragUtils;
import com.lzf.easyfloat.widget.BaseSwitchView;
import com.test.moveicons.ocr.CaptureService;
import com.test.moveicons.ocr.HostAugments;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One persisted overlay session. Each open, restore and close bumps a generation so stale async results are dropped. */
public final class FloatSession {
    public static final String ICON_TAG = "MainActivity";
    private static final String ENABLED = "float_session_enabled";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs saves and loads one at a time in submission order, so a save queued by
     * open finishes before a later restore's read starts.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * True once options have been applied in this process, which lets restore skip the disk read.
     */
    private static boolean loaded;
    /**
     * Set while EasyFloat builds the icon and cleared in createdResult, so repeated ensureIcon or
     * createIcon calls do not build a second icon.
     */
    private static boolean creating;
    /**
     * Request counter: each posted result compares its captured value with this one and does
     * nothing if any open, restore or close has run since.
     */
    private static int generation;
    /**
     * Optional hook that close runs before the overlays are dismissed.
     */
    public static Runnable onClose;

    private FloatSession() {}

    public static boolean isEnabled(Context context) {
        return PreferenceUtils.getBoolean(context, ENABLED, false);
    }

    private static AtomicFile stateFile(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "float-session.json"));
    }

    /** Persists the new options and shows the icon once the write attempt has finished. */
    public static void open(Context context, JSONObject options) {
        Context appContext = context.getApplicationContext();
        String json = options.toJSONString();
        // Captured before the write so the completion below can tell whether a newer request has
        // replaced this one.
        int requestGeneration = ++generation;
        CaptureService.stop(appContext);
        // Options take effect in memory right away; only the icon step waits for the file write.
        applyOptions(options);
        WebEasyFloats.refreshCaptureEntry();
        loaded = true;
        WebViewUtils.syncDataToWebView();
        IO.execute(() -> {
            AtomicFile file = stateFile(appContext);
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                stream.write(json.getBytes(StandardCharsets.UTF_8));
                file.finishWrite(stream);
            } catch (Exception exception) {
                // A failed write is rolled back through AtomicFile, which leaves the previous file
                // intact, and the icon is still shown below.
                if (stream != null) file.failWrite(stream);
                Log.e(ICON_TAG, "Unable to save overlay session", exception);
            }
            MAIN.post(() -> {
                // A close during the write bumps the generation, so the icon is not shown again
                // after the user has dismissed it.
                if (requestGeneration != generation) return;
                // An existing icon is reused and the enabled flag is set here, because
                // createdResult only runs for a newly built icon.
                if (EasyFloat.getFloatView(ICON_TAG) != null) {
                    PreferenceUtils.putBoolean(appContext, ENABLED, true);
                    EasyFloat.show(ICON_TAG);
                    fitIcon();
                    startService(appContext);
                } else createIcon(context);
            });
        });
    }

    /** Restores the saved session from disk when it is enabled but not yet loaded in this process. */
    public static void restore(Context context) {
        // Without the overlay permission nothing is restored, and the enabled flag is left as it
        // is.
        if (!isEnabled(context) || !PermissionUtils.checkPermission(context)) return;
        if (loaded) {
            ensureIcon(context);
            return;
        }
        int requestGeneration = ++generation;
        IO.execute(() -> {
            JSONObject options;
            try {
                String json = new String(stateFile(context).readFully(), StandardCharsets.UTF_8);
                options = JSONObject.parseObject(json);
                if (options == null) throw new IllegalStateException("Missing overlay options");
            } catch (Exception exception) {
                // An unreadable file, or one that does not parse to an object, ends the session
                // through close, unless another request has started in the meantime.
                Log.e(ICON_TAG, "Unable to restore overlay session", exception);
                MAIN.post(() -> {
                    if (requestGeneration == generation) close(context);
                });
                return;
            }
            MAIN.post(() -> {
                // Enabled is checked again because the session may have been closed while the file
                // was being read.
                if (requestGeneration != generation || !isEnabled(context)) return;
                applyOptions(options);
                loaded = true;
                ensureIcon(context);
            });
        });
    }

    /** Recreates the icon when the session is loaded and enabled but the icon is missing. */
    public static void ensureIcon(Context context) {
        if (!loaded || !isEnabled(context) || creating) return;
        if (EasyFloat.getFloatView(ICON_TAG) != null) return;
        if (PermissionUtils.checkPermission(context)) createIcon(context);
    }

    /**
     * nameShow and augmentData are always overwritten, with an absent key giving false and null;
     * every other field keeps its previous value when its key is missing.
     */
    private static void applyOptions(JSONObject options) {
        Constants.nameShow = options.getBooleanValue("nameShow");
        Constants.augmentData = options.getString("augmentData");
        Constants.hex = HostAugments.payload(options);
        if (options.getString("season") != null) Constants.season = options.getString("season");
        if (options.getString("gamePlatform") != null) Constants.gamePlatform = options.getString("gamePlatform");
        if (options.getString("myTeams") != null) Constants.myTeamStr = options.getString("myTeams");
        if (options.getString("collectTeams") != null) Constants.collectTeamStr = options.getString("collectTeams");
        if (options.getString("app") != null) Constants.app = options.getString("app");
        if (options.getString("inputMode") != null) Constants.inputMode = options.getString("inputMode");
        if (options.getString("dataObj") != null) Constants.dataObj = options.getString("dataObj");
        if (options.getString("teams") != null) Constants.teams = options.getString("teams");
        if (options.getString("teamMapWithFunc") != null) Constants.teamMapWithFunc = options.getString("teamMapWithFunc");
    }

    private static void createIcon(Context context) {
        if (creating) return;
        creating = true;
        Context appContext = context.getApplicationContext();
        // The application context is used when the overlay permission is granted; otherwise the
        // caller's context is passed to EasyFloat.
        EasyFloat.with(PermissionUtils.checkPermission(appContext) ? appContext : context)
                .setTag(ICON_TAG)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.DEFAULT)
                .setImmersionStatusBar(true)
                .setAnimator(null)
                .setLayoutChangedGravity(Gravity.START | Gravity.TOP)
                .setGravity(Gravity.LEFT | Gravity.TOP,
                        PreferenceUtils.getInt(appContext, "float_icon_x", 40),
                        PreferenceUtils.getInt(appContext, "float_icon_y", 250))
                .setLayout(Constants.app.equals("tft") ? R.layout.float_app : R.layout.float_app1,
                        view -> view.findViewById(R.id.ivClose).setOnClickListener(click -> {
                            // Placed by the icon's current centre.
                            easyFloatWXModule.setDialogPosition(appContext,
                                    FloatingWindowManager.INSTANCE.getHelper(ICON_TAG).getParams().y + view.getHeight() / 2);
                            // Passes true when the web panel is not currently shown and false when
                            // it is.
                            WebEasyFloats.EasyFloatweb(appContext, !EasyFloat.isShow(WebEasyFloats.TAG));
                        }))
                .registerCallbacks(new OnFloatCallbacks() {
                    // Remembers whether the previous drag event was over the delete area, so the
                    // vibration fires once on entering it rather than on every move.
                    private boolean inDeleteRange;

                    @Override
                    public void createdResult(boolean isCreated, String msg, View view) {
                        // Cleared on both success and failure, so a later ensureIcon can retry
                        // after a failed build.
                        creating = false;
                        if (isCreated) {
                            PreferenceUtils.putBoolean(appContext, ENABLED, true);
                            // Posted to the view so fitIcon runs once the view is attached, which
                            // fitIcon needs before it does anything.
                            view.post(FloatSession::fitIcon);
                            startService(appContext);
                        } else Log.e(ICON_TAG, "Icon creation failed: " + msg);
                    }

                    @Override
                    public void show(View view) {
                    }

                    @Override
                    public void hide(View view) {
                    }

                    @Override
                    public void dismiss() {
                        // Removing the icon also removes the web panel.
                        EasyFloat.dismiss(WebEasyFloats.TAG, true);
                    }

                    @Override
                    public void drag(View view, MotionEvent event) {
                        DragUtils.INSTANCE.registerDragClose(event, new OnTouchRangeListener() {
                            @Override
                            public void touchInRange(boolean inRange, BaseSwitchView view) {
                                if (inRange && !inDeleteRange) {
                                    Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                                    if (vibrator != null && vibrator.hasVibrator()) {
                                        vibrator.vibrate(60L);
                                    }
                                }
                                inDeleteRange = inRange;
                                ((TextView) view.findViewById(R.id.tv_delete)).setText(inRange ? "松手删除" : "删除浮窗");
                                ((ImageView) view.findViewById(R.id.iv_delete)).setImageResource(inRange
                                        ? R.drawable.icon_delete_selected : R.drawable.icon_delete_normal);
                            }

                            @Override
                            public void touchUpInRange() {
                                // Releasing over the delete area closes the whole session, not
                                // only the icon.
                                close(appContext);
                            }
                        }, R.layout.default_close_layout, ShowPattern.ALL_TIME);
                    }

                    @Override
                    public void dragEnd(View view) {
                        // Clamped first so the saved coordinates are the on-screen ones that
                        // createIcon will read next time.
                        fitIcon();
                        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(ICON_TAG);
                        if (helper == null) return;
                        PreferenceUtils.putInt(appContext, "float_icon_x", helper.getParams().x);
                        PreferenceUtils.putInt(appContext, "float_icon_y", helper.getParams().y);
                    }

                    @Override
                    public void touchEvent(View view, MotionEvent motionEvent) {
                    }
                })
                .show();
    }

    /** Keeps the icon origin inside the current overlay coordinate space. */
    public static void fitIcon() {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(ICON_TAG);
        View icon = EasyFloat.getFloatView(ICON_TAG);
        // Does nothing until the icon exists and is attached, because its size and the overlay
        // size come from the attached view.
        if (helper == null || icon == null || !icon.isAttachedToWindow()) return;
        int[] screen = ScreenUtils.getOverlaySize(icon);
        // If the icon is wider than the overlay, the upper bound goes negative and clamp returns
        // 0; with a 1080-wide overlay and a 120-wide icon, x = 1100 becomes 960.
        int x = FloatBounds.clamp(helper.getParams().x, 0, screen[0] - icon.getWidth());
        int y = FloatBounds.clamp(helper.getParams().y, 0, screen[1] - icon.getHeight());
        EasyFloat.updateFloat(ICON_TAG, x, y);
    }

    private static void startService(Context context) {
        try {
            Intent intent = new Intent(context, NetworkKeepAliveService.class);
            // On API 26 and above the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException exception) {
            Log.e(ICON_TAG, "Unable to start overlay foreground service", exception);
            Toast.makeText(context, "悬浮窗后台服务启动失败，请返回 App 重新开启", Toast.LENGTH_LONG).show();
        }
    }

    public static void close(Context context) {
        // Bumped first so any pending open or restore completion is discarded.
        generation++;
        WebEasyFloats.cancelRecovery();
        // Clearing the flag stops restore and ensureIcon from bringing the icon back.
        PreferenceUtils.putBoolean(context, ENABLED, false);
        CaptureService.stop(context);
        if (onClose != null) onClose.run();
        // The web panel is dismissed before the icon, then the keep-alive service is stopped.
        EasyFloat.dismiss(WebEasyFloats.TAG, true);
        EasyFloat.dismiss(ICON_TAG, true);
        context.stopService(new Intent(context, NetworkKeepAliveService.class));
    }
}
