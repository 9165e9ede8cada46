/*
 * Runs as a foreground service that holds a screen-capture grant and, when asked, grabs a single
 * screen frame, runs on-device text recognition on it and shows the matched entries in an overlay.
 * A request hides the floating windows, then attaches the ImageReader surface to the mirroring
 * virtual display after 300 ms. It detaches the surface again as soon as one frame arrives or a
 * 4.5 s timeout fires, and restores the overlays before recognition starts. The static instance
 * lets other code check whether capture is live, trigger a capture or stop the service. The
 * handler, image listener and projection callback are all bound to the main looper, so the flags
 * below are only changed on that thread.
 */
package com.test.moveicons.ocr;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.lzf.easyfloat.EasyFloat;
import com.test.moveicons.FloatSession;
import com.test.moveicons.WebEasyFloats;

import java.util.List;

public final class CaptureService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so the
     * late teardown of an older service cannot clear a newer one.
     */
    private static CaptureService instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private OcrOverlay ui;
    private LocalOcr ocr;
    private AugmentCatalog catalog;
    private int width;
    private int height;
    private int rotation;
    /**
     * True only between attaching the reader surface and taking the first frame; frames that
     * arrive outside that window are acquired, closed and dropped.
     */
    private boolean waitingFrame;
    /**
     * Blocks overlapping requests from the moment a request starts until recognition reports back
     * or fail runs.
     */
    private boolean busy;
    /**
     * Records that the floating windows were hidden for a capture, so restoreOverlays acts at most
     * once per capture.
     */
    private boolean hidden;
    private boolean iconWasVisible;
    private boolean panelWasVisible;
    /**
     * stop() sets this before the service has actually ended, so frames, timeouts and recognition
     * results that arrive later do nothing.
     */
    private boolean destroyed;
    /**
     * Starts true and follows the projection callback; requests and frames are refused while it is
     * false.
     */
    private boolean capturedContentVisible = true;

    /**
     * Posted 4500 ms after the surface is attached and removed when a frame arrives or fail runs,
     * so it only fires when no frame came in.
     */
    private final Runnable timeout = () -> fail("没有取得截图，请确认系统录屏授权仍有效。受保护画面可能无法截取。");
    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override public void onCapturedContentVisibilityChanged(boolean visible) {
            capturedContentVisible = visible;
        }
        // The toast is skipped once destroyed is set, so a stop the user started through stop()
        // stays silent; onDestroy also unregisters this callback before it stops the projection.
        @Override public void onStop() {
            if (!destroyed) Toast.makeText(CaptureService.this, "截图授权已结束，需要时请重新开启", Toast.LENGTH_LONG).show();
            stopSelf();
        }
    };

    /**
     * Needs a live projection, so it is false while the service exists but has not yet obtained
     * the grant or failed to start.
     */
    public static boolean isRunning() {
        CaptureService current = instance;
        return current != null && !current.destroyed && current.projection != null;
    }

    /**
     * Does nothing when no service instance exists.
     */
    public static void capture() {
        CaptureService current = instance;
        if (current != null) current.requestCapture();
    }

    /**
     * Marks the service destroyed and closes the overlay at once, before stopService is processed,
     * so any pending frame or recognition result is ignored from here on.
     */
    public static void stop(Context context) {
        if (instance != null) {
            instance.destroyed = true;
            if (instance.ui != null) {
                instance.ui.close();
                instance.ui = null;
            }
        }
        context.stopService(new Intent(context, CaptureService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * A null intent or the "stop" action sent by the notification button ends the service. A start
     * that arrives while a projection is already held is ignored, so the grant is used only once
     * per service lifetime.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent == null || "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (projection != null) return START_NOT_STICKY;
        try {
            // Comes first because newer platform versions refuse getMediaProjection unless the
            // service is already in the foreground. Any exception in this block ends in a toast
            // and stopSelf.
            startForeground(1802, notification());
            // With no ratings available the service quits without a message.
            if (!WebEasyFloats.hasAugmentRatings()) { stopSelf(); return START_NOT_STICKY; }
            if (!Settings.canDrawOverlays(this)) throw new IllegalStateException("请先开启悬浮窗权限");
            Intent grant = intent.getParcelableExtra("grant");
            if (grant == null) throw new IllegalStateException("请重新授权截图");
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(Activity.RESULT_OK, grant);
            projection.registerCallback(projectionCallback, main);
            prepareDisplay();
            ocr = new LocalOcr();
            // The overlay gets requestCapture as its retake action, and a second action that
            // reopens the capture permission selection.
            ui = new OcrOverlay(this, this::requestCapture, () -> CapturePermissionActivity.reselect(this));
            // The first capture runs 900 ms later rather than at once.
            if (intent.getBooleanExtra("captureNow", false)) main.postDelayed(this::requestCapture, 900);
        } catch (Exception error) {
            Toast.makeText(this, "截图启动失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creates the channel every time, at low importance; on levels below 26 the builder is
        // used without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("local-augment-capture", "本地强化截图", NotificationManager.IMPORTANCE_LOW));
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The content intent is left out when the package has no launch activity.
        PendingIntent content = open == null ? null : PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent = PendingIntent.getService(this, 1, new Intent(this, CaptureService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "local-augment-capture") : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("强化识别已就绪")
                .setContentText("仅点“强化实时推荐”或“识图推荐”时读取画面，本地处理，不保存截图")
                .setContentIntent(content)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止截图", stopIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Sizes the capture so its longer side is at most 1920 px and never scales up; for example,
     * 2400×1080 gives a scale of 0.8 and a size of 1920×864, while 1600×720 keeps a scale of 1.
     * The current rotation is stored on every call so onFrame can detect a turn.
     */
    private void prepareDisplay() {
        WindowManager windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getRealMetrics(metrics);
        rotation = windows.getDefaultDisplay().getRotation();
        float scale = Math.min(1f, 1920f / Math.max(metrics.widthPixels, metrics.heightPixels));
        int nextWidth = Math.round(metrics.widthPixels * scale);
        int nextHeight = Math.round(metrics.heightPixels * scale);
        // If the size is unchanged, the existing reader and display are kept as they are.
        if (reader != null && nextWidth == width && nextHeight == height) return;
        width = nextWidth;
        height = nextHeight;
        // Detaches the surface before closing the old reader, so the display never writes into a
        // closed surface; an existing display is then resized rather than created again.
        if (display != null) display.setSurface(null);
        if (reader != null) reader.close();
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::onFrame, main);
        if (display == null) {
            // Created with a null surface, so it produces no frames until requestCapture attaches
            // the reader.
            display = projection.createVirtualDisplay("augment-local", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, main);
        } else {
            display.resize(width, height, metrics.densityDpi);
        }
    }

    private void requestCapture() {
        if (busy || destroyed || projection == null || ui == null) return;
        if (!WebEasyFloats.hasAugmentRatings()) { stop(this); return; }
        if (!capturedContentVisible) {
            ui.showError("当前授权的应用不在前台。请切回已授权的游戏；若选错应用，点击下方“重新选择”，在系统授权中选择金铲铲。");
            return;
        }
        try {
            // The catalog is rebuilt on every request, and a load error is shown in the overlay
            // before anything is hidden.
            catalog = new AugmentCatalog(this);
        } catch (Exception error) {
            ui.showError(error.getMessage());
            return;
        }
        busy = true;
        ui.busy(true);
        try {
            prepareDisplay();
            // Remembers which floating windows were visible, so that only those are shown again
            // afterwards.
            iconWasVisible = EasyFloat.isShow(FloatSession.ICON_TAG);
            panelWasVisible = EasyFloat.isShow(WebEasyFloats.TAG);
            hidden = true;
            EasyFloat.hide(FloatSession.ICON_TAG);
            EasyFloat.hide(WebEasyFloats.TAG);
            ui.hideForCapture();
            // The 300 ms pause gives the hidden windows time to leave the screen before mirroring
            // starts feeding the reader.
            main.postDelayed(() -> {
                // Checks again, because stop or fail may have run during the pause.
                if (destroyed || !busy) return;
                try {
                    waitingFrame = true;
                    display.setSurface(reader.getSurface());
                    main.postDelayed(timeout, 4500);
                } catch (RuntimeException error) {
                    fail("截图失败，请停止截图后重新授权。");
                }
            }, 300);
        } catch (RuntimeException error) {
            fail("无法准备截图，请重新授权。");
        }
    }

    private void onFrame(ImageReader source) {
        Bitmap result = null;
        // try-with-resources closes every acquired image, including frames that are dropped.
        // Dropped frames still free a slot in the two-image reader.
        try (Image image = source.acquireLatestImage()) {
            if (image == null || !waitingFrame || destroyed) return;
            waitingFrame = false;
            main.removeCallbacks(timeout);
            // Detaching right away limits each request to a single frame.
            display.setSurface(null);
            if (!capturedContentVisible) { fail("当前授权的应用已不可见，请回到游戏；若选错应用，可重新选择截图范围。"); return; }
            WindowManager windows = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (rotation != windows.getDefaultDisplay().getRotation()) { fail("画面方向正在变化，请横屏稳定后重拍。"); return; }
            Image.Plane plane = image.getPlanes()[0];
            // Row stride may include padding, so copy the full stride and crop to the real width afterwards.
            Bitmap raw = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
            raw.copyPixelsFromBuffer(plane.getBuffer());
            result = Bitmap.createBitmap(raw, 0, 0, width, height);
            // createBitmap can return the source itself when the crop covers all of it, so raw is
            // only recycled when it is a separate bitmap.
            if (result != raw) raw.recycle();
        } catch (RuntimeException error) {
            fail("读取画面失败，请重拍。");
            return;
        }

        // The overlays come back as soon as the frame is in hand, but busy stays true until
        // recognition reports, so no new request can start meanwhile.
        restoreOverlays();
        try {
            // recognize takes ownership of the bitmap and recycles it when its task completes;
            // this method recycles it only if recognize throws.
            ocr.recognize(result, catalog, new LocalOcr.Callback() {
                @Override public void done(AugmentMatcher.Match[] matches, List<AugmentMatcher.Line> lines, long elapsed) {
                    if (destroyed) return;
                    busy = false;
                    ui.busy(false);
                    ui.show(catalog, matches, lines, elapsed, null);
                }
                @Override public void failed(Exception error) {
                    if (!destroyed) fail("本地识别失败，请重拍；首次启动模型可能较慢。");
                }
            });
        } catch (RuntimeException error) {
            result.recycle();
            fail("本地模型启动失败，请重新开启截图。");
        }
    }

    /**
     * Shows again only the windows that were visible before the capture and still exist, and only
     * while the float session is enabled; the overlay itself is always restored.
     */
    private void restoreOverlays() {
        if (!hidden) return;
        hidden = false;
        if (FloatSession.isEnabled(this)) {
            if (iconWasVisible && EasyFloat.getFloatView(FloatSession.ICON_TAG) != null) EasyFloat.show(FloatSession.ICON_TAG);
            if (panelWasVisible && EasyFloat.getFloatView(WebEasyFloats.TAG) != null) EasyFloat.show(WebEasyFloats.TAG);
        }
        if (ui != null) ui.restore();
    }

    /**
     * The shared reset path: it clears the flags and timeout, detaches the surface, restores the
     * windows and shows the message. It does nothing after the service has been destroyed.
     */
    private void fail(String message) {
        if (destroyed) return;
        waitingFrame = false;
        busy = false;
        main.removeCallbacks(timeout);
        if (display != null) display.setSurface(null);
        restoreOverlays();
        if (ui != null) {
            ui.busy(false);
            ui.showError(message);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation during a pending capture would give a frame of the wrong size, so that
        // request is abandoned.
        if (waitingFrame) fail("方向发生变化，请重拍。");
        if (ui != null) ui.fit();
    }

    @Override public void onDestroy() {
        // Set first so that callbacks arriving during teardown return early; all pending
        // runnables, including the timeout and delayed captures, are then removed.
        destroyed = true;
        if (instance == this) instance = null;
        main.removeCallbacksAndMessages(null);
        restoreOverlays();
        if (ui != null) ui.close();
        if (display != null) display.release();
        if (reader != null) reader.close();
        if (projection != null) {
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        if (ocr != null) ocr.close();
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
