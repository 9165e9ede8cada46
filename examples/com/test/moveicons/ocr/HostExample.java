/*
 * Runs several plugins in one Robolectric test, with the test acting as their host and printing
 * each outcome to standard output. run builds one activity and one page instance whose events are
 * printed, then calls four scenarios in a fixed order: float icon and recognition, drama page,
 * pricing, storage. The scenarios share the activity, its application context and the results
 * queue. Plugins answer on worker threads or through posted main-thread work, so waitFor and idle
 * pump the main looper until an answer appears. UTS callbacks add answers to results, and answer
 * takes them oldest first.
 */
package com.test.moveicons.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.bytedance.msdk.StandInRewardVideoAd;
import com.example.athree_easyFloat.easyFloatWXModule;
import com.example.athree_easyFloatWXModule.R;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.lzf.easyfloat.widget.BaseSwitchView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;
import com.test.moveicons.FloatSession;
import com.test.moveicons.WebEasyFloats;

import io.dcloud.feature.ad.AOLDramaDetailActivity;
import io.dcloud.feature.ad.drama.AdDramaPageComponent;
import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.v3.drama.DCDramaHomePage;
import io.dcloud.sdk.core.v3.drama.DCDramaLoader;
import io.dcloud.sdk.core.v3.drama.DCDramaPageLoadListener;
import io.dcloud.sdk.core.v3.drama.DCDramaService;
import io.dcloud.sdk.poly.adapter.csj.pricing.PriceHelper;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import uts.sdk.modules.handwritingStorage.ImagePickerResult;
import uts.sdk.modules.handwritingStorage.IndexKt;
import uts.sdk.modules.handwritingStorage.StorageResult;

/**
 * Host example: plays the uni-app runtime's part (and the system's and the screen's, under
 * Robolectric) for every plugin, and prints what each produced. Inputs are named with -Doptions,
 * -Dlines, -Dimage and -Dfont (see the README). It sits in the recognition package because the
 * frame, which no screen delivers here, is run on from where CaptureService hands it on.
 */
@RunWith(RobolectricTestRunner.class)
// real decoding: the storage plugin reads each image's type
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    /**
     * First argument of each UTS callback, in arrival order; answer removes from the front, so
     * answers pair with requests only if each request is answered before the next is made.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Both are set once at the start of run and must be set before any scenario uses them.
     */
    private FragmentActivity activity;
    private Context app;

    @Test
    public void run() throws Exception {
        // Makes Settings.canDrawOverlays answer true for the rest of the test.
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        app = activity.getApplicationContext();
        WXSDKInstance instance = new WXSDKInstance(activity);
        instance.setEventListener((ref, type, params) -> print("page event " + ref + ":" + type + (params == null ? "" : " " + params)));
        // Each input falls back to its sample path when its system property is unset.
        floatAndRecognition(instance, input("options", "examples/options.json"), input("lines", "examples/frame-lines.txt"));
        drama(instance);
        pricing();
        storage(input("image", "examples/picked.png"), input("font", "examples/sample.ttf"));
    }

    private void floatAndRecognition(WXSDKInstance instance, File options, File lines) throws Exception {
        print("== easyFloatWXModule.show(" + options + ")");
        easyFloatWXModule module = new easyFloatWXModule();
        // The page instance is assigned directly to the module.
        module.mWXSDKInstance = instance;
        module.show(JSON.parseObject(read(options)), new JSCallback() {
            @Override public void invoke(Object data) { print("script callback: " + data); }
            @Override public void invokeAndKeepAlive(Object data) { print("script callback: " + data); }
        });
        // The icon is created asynchronously; this polls until its view exists, or throws after
        // the wait runs out.
        waitFor(() -> EasyFloat.getFloatView(FloatSession.ICON_TAG) != null);
        print("icon shown: " + EasyFloat.isShow(FloatSession.ICON_TAG) + ", session saved: " + new File(app.getFilesDir(), "float-session.json").isFile());
        // Clicks the icon's ivClose view; the next print reports whether the panel came up and
        // what its WebView last loaded.
        EasyFloat.getFloatView(FloatSession.ICON_TAG).findViewById(R.id.ivClose).performClick();
        idle();
        print("panel shown: " + EasyFloat.isShow(WebEasyFloats.TAG) + ", page: " + shadowOf(WebEasyFloats.webview).getLastLoadedUrl());
        TextView entry = EasyFloat.getFloatView(WebEasyFloats.TAG).findViewById(R.id.tv_capture);
        // Per WebEasyFloats.refreshCaptureEntry, the entry is visible only while augmentData is
        // non-blank.
        print("capture entry \"" + entry.getText() + "\" " + (entry.getVisibility() == View.VISIBLE ? "shown" : "hidden (no augmentData)"));

        print("== capture entry, consent granted");
        entry.performClick();
        // A click that started no activity leaves this null, and the scenario skips capture.
        Intent consent = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (consent == null) {
            print("no consent screen, no capture service");
        } else {
            Activity screen = Robolectric.buildActivity(CapturePermissionActivity.class, consent).setup().get();
            // Answers the request that the permission activity started for a result with RESULT_OK
            // and the grant intent.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, grant());
            Intent start = shadowOf(activity.getApplication()).getNextStartedService();
            // The session's keep-alive service was started first.
            while (!start.getComponent().getClassName().equals(CaptureService.class.getName())) {
                start = shadowOf(activity.getApplication()).getNextStartedService();
            }
            // Robolectric does not run a started service by itself; it is built here and
            // onStartCommand is called with flags 0 and startId 1.
            CaptureService service = Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1).get();
            // "android.title" is the extras key under which Notification stores the content title.
            print("capture service running: " + CaptureService.isRunning() + ", notification: "
                    + shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        }

        // Runs only when capture actually started, whether or not consent was found.
        if (CaptureService.isRunning()) frame(lines);

        print("== seturl, reset");
        module.seturl("https://static.tftplay.com/tft/float/rank.html");
        print("page: " + shadowOf(WebEasyFloats.webview).getLastLoadedUrl());
        // Moves the icon away first, so the positions printed after reset show what reset changed.
        EasyFloat.updateFloat(FloatSession.ICON_TAG, 300, 400);
        module.reset();
        // Positions come from the layout params of each window's EasyFloat helper.
        WindowManager.LayoutParams icon = FloatingWindowManager.INSTANCE.getHelper(FloatSession.ICON_TAG).getParams();
        WindowManager.LayoutParams panel = FloatingWindowManager.INSTANCE.getHelper(WebEasyFloats.TAG).getParams();
        print("icon at " + icon.x + "," + icon.y + ", panel at " + panel.x + "," + panel.y);

        print("== drag the icon into the close area");
        // Two pixels above the display's bottom edge, so the drag ends at the foot of the screen.
        int bottom = app.getResources().getDisplayMetrics().heightPixels - 2;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 10, 100);
        // The first move starts the drag; this one carries the icon to the bottom.
        touch(MotionEvent.ACTION_MOVE, 10, bottom);
        // Scanned while the finger is still down, so any close area added during the drag is still
        // attached.
        for (View window : windows()) {
            if (window instanceof BaseSwitchView) print("close area: " + texts(window, new StringBuilder()));
        }
        // Releasing there; the print then shows which views remain, whether the session is still
        // enabled, and whether capture still runs.
        touch(MotionEvent.ACTION_UP, 10, bottom);
        print("icon: " + EasyFloat.getFloatView(FloatSession.ICON_TAG) + ", panel: " + EasyFloat.getFloatView(WebEasyFloats.TAG)
                + ", session on: " + FloatSession.isEnabled(app) + ", capture running: " + CaptureService.isRunning());
    }

    /** One frame, whose text lines the user names, from where CaptureService.onFrame hands it on. */
    private void frame(File lines) throws Exception {
        print("== one frame, text lines from " + lines);
        List<Text.TextBlock> blocks = new ArrayList<>();
        // Each line is "x y text"; a limit of 3 keeps spaces inside the text. For "960 540 Hello
        // world", the line is "Hello world" with Rect(840, 520, 1080, 560).
        for (String line : read(lines).split("\n")) {
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines and lines with fewer than three fields are skipped.
            if (parts.length < 3) continue;
            int x = Integer.parseInt(parts[0]), y = Integer.parseInt(parts[1]);
            blocks.add(new Text.TextBlock(new Text.Line(parts[2], new Rect(x - 120, y - 20, x + 120, y + 20))));
        }
        // The recognized text is put before recognize is called below.
        TextRecognizer.put(new Text(blocks.toArray(new Text.TextBlock[0])));
        // As CaptureService.onFrame runs it: LocalOcr, then OcrOverlay.
        OcrOverlay ui = new OcrOverlay(app, () -> {}, () -> {});
        try {
            AugmentCatalog catalog = new AugmentCatalog(app);
            new LocalOcr().recognize(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888), catalog, new LocalOcr.Callback() {
                @Override public void done(AugmentMatcher.Match[] matches, List<AugmentMatcher.Line> found, long elapsed) {
                    ui.show(catalog, matches, found, elapsed, null);
                }
                @Override public void failed(Exception error) {
                    // Any failure reported through the callback shows the same fixed message, not
                    // the error's own.
                    ui.showError("本地识别失败，请重拍；首次启动模型可能较慢。");
                }
            });
        } catch (Exception error) {
            // An exception thrown synchronously, for example while the catalog is built, is shown
            // by its message.
            ui.showError(error.getMessage());
        }
        // Runs what the callbacks posted, so the overlay's windows are attached before they are
        // listed.
        idle();
        for (View window : windows()) {
            // FrameLayout windows are skipped; every other window's visible texts are printed.
            if (!(window instanceof FrameLayout)) print("overlay: " + texts(window, new StringBuilder()));
        }
        // Closing the overlay keeps its windows out of the later window scans.
        ui.close();
    }

    private void drama(WXSDKInstance instance) {
        print("== AdDramaPageComponent adpid=1234567890");
        // The root container's host view is a plain FrameLayout, created by createView before
        // getHostView is read.
        WXVContainer<FrameLayout> root = new WXVContainer<FrameLayout>(instance, null, new BasicComponentData("root")) {
            @Override protected FrameLayout initComponentHostView(Context context) { return new FrameLayout(context); }
        };
        root.createView();
        // The root becomes the activity's content, so the component's host view sits inside the
        // activity.
        activity.setContentView(root.getHostView());
        AdDramaPageComponent component = new AdDramaPageComponent(instance, root, new BasicComponentData("drama"));
        component.createView();
        root.getHostView().addView(component.getHostView());
        // The attributes are set before setAdPid, so they are in place when the pid is applied.
        component.getAttrs().put("lock", "3");
        component.getAttrs().put("free", "2");
        component.getAttrs().put("url-callback", "{\"userId\":\"u1\",\"extra\":\"e1\"}");
        component.setAdPid("1234567890");
        // Lets pending fragment work run before the fragment is looked up.
        idle();
        // Uses the framework FragmentManager, keyed by the component's host view id.
        DCDramaHomePage page = ((DCDramaHomePage.PlaceholderFragment) activity.getFragmentManager()
                .findFragmentById(component.getHostView().getId())).getPage();
        print("page: free " + page.getFreeCount() + ", lock " + page.getLockCount() + ", callback " + page.getCallbackMap());
        // Show, reward with a null argument and close, in the order an ad plays.
        page.getDramaAdListener().onShow();
        page.getDramaAdListener().onReward(null);
        page.getDramaAdListener().onClose();
        idle();
        // The component is also given an empty pid.
        component.setAdPid("");
        idle();
        print("== AOLDramaDetailActivity.open on a page the SDK loads");
        new DCDramaLoader(activity).load(new DCloudAOLSlot.Builder().adpid("1234567890").build(), new DCDramaPageLoadListener() {
            @Override public void onDramaPageLoad(DCDramaService service) {
                // Opens the detail screen with the home page built for arguments 1, 1 and an empty
                // map.
                AOLDramaDetailActivity.open(activity, service.getDramaHomePage(1, 1, Collections.emptyMap()));
            }
            @Override public void onError(int code, String message, JSONArray info) {
                print("load error " + code + " " + message);
            }
        });
        // Lets the load finish so the activity start is recorded before it is read.
        idle();
        // Robolectric does not launch started activities; the one recorded is built and set up
        // here.
        Activity detail = Robolectric.buildActivity(AOLDramaDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        print("detail shows: " + detail.getFragmentManager().findFragmentById(230755586)
                + ", finishing: " + detail.isFinishing());
    }

    private void pricing() throws Exception {
        print("== PriceHelper");
        PriceHelper.initialize(app);
        // Four cases: an eCPM, no eCPM with a CNY bid, neither, and a null ad.
        print("best eCPM 12.5: " + PriceHelper.evaluatePrice(new StandInRewardVideoAd("12.5"), "CNY").price);
        print("no eCPM, a CNY bid of 6.0: " + PriceHelper.evaluatePrice(new StandInRewardVideoAd(null).addBid("CNY", 6.0), "CNY").price);
        print("no eCPM, no bid: " + PriceHelper.evaluatePrice(new StandInRewardVideoAd(null), "CNY").price);
        // For the null ad the whole returned value is printed, not a price field.
        print("null ad: " + PriceHelper.evaluatePrice(null, "CNY"));
    }

    private void storage(File image, File font) throws Exception {
        // Set first, so the picker calls have an activity to start from and receive results on.
        UTSAndroid.setUniActivity(activity);
        print("== chooseImageDocuments(1) picks " + image);
        IndexKt.chooseImageDocumentsByJs(1, callback());
        // Delivers the picker's answer under the request code the plugin exposes, with a file Uri
        // of the absolute path.
        UTSAndroid.deliverActivityResult(IndexKt.getIMAGE_REQUEST(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image.getAbsoluteFile())));
        // Blocks until the callback fires, pumping the main looper meanwhile.
        ImagePickerResult picked = (ImagePickerResult) answer();
        print("images: " + picked.getImages() + " " + picked.getErrorCode() + " " + picked.getErrorMessage());
        // Saving runs only when at least one image came back.
        if (picked.getImages().size() > 0) {
            print("== saveAlbumImage(" + picked.getImages().get(0).getPath() + ")");
            IndexKt.saveAlbumImageByJs(picked.getImages().get(0).getPath(), callback());
            print("saved: " + answer());
        }
        print("== chooseFontDocument picks " + font);
        // Registers Documents under this authority so the content Uri below resolves to it.
        Robolectric.setupContentProvider(Documents.class, "documents.example");
        IndexKt.chooseFontDocumentByJs(callback());
        UTSAndroid.deliverActivityResult(IndexKt.getFONT_REQUEST(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents.example" + font.getAbsolutePath())));
        print("font: " + answer());
    }

    /** The system's document picker: serves the file at the Uri's path, with its name and size. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row: the display name and the size, in the two OpenableColumns.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The name is the last path segment; File.length gives the size, and 0 when no file is
            // there.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), new File(uri.getPath()).length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Always read-only; the mode requested is not consulted.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The page script's callback for the UTS functions. */
    private UTSCallback callback() {
        return new UTSCallback() {
            // Keeps only the first argument; the return value is always null.
            @Override public Object invoke(Object... args) { results.add(args[0]); return null; }
        };
    }

    private Object answer() {
        // Fails with IllegalStateException when no answer comes within the wait.
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** The system consent screen's grant, carrying a media projection token as the system's does. */
    static Intent grant() {
        // The Binder is both the token in the extras and, through attachInterface, the owner of
        // the proxy.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    // asBinder returns the token, so the proxy and the token refer to each other.
                    if (method.getName().equals("asBinder")) return token;
                    // applyVirtualDisplayFlags returns the flags it is given.
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    Class<?> type = method.getReturnType();
                    // Every other method returns true if it returns boolean, 0 if int, otherwise
                    // null.
                    return type == boolean.class ? true : type == int.class ? 0 : null;
                });
        // attachInterface makes the token's queryLocalInterface return the proxy for this
        // descriptor.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // Key under which the platform's consent result carries the projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the pointer count is one.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatched straight to the icon view.
        EasyFloat.getFloatView(FloatSession.ICON_TAG).dispatchTouchEvent(event);
        event.recycle();
        // Runs what the touch posted before the next event is sent.
        idle();
    }

    private List<View> windows() {
        // The shadow window manager lists the views added through it, which are the overlay
        // windows here.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Depth first; a visible TextView with text adds "[text]", so two such views give
        // "[A][B]".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        // A hidden group is skipped along with everything inside it.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static File input(String property, String sample) {
        return new File(System.getProperty(property, sample));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void print(String line) {
        System.out.println(line);
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the plugins' worker threads finish, running what they post to the main thread. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds, each pumping the main looper and then sleeping 10 ms, so about five
        // seconds plus the pumping.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            // An interruption ends the wait as an IllegalStateException.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        // Checked once more after the last round, so a condition met during it still passes.
        if (!condition.getAsBoolean()) throw new IllegalStateException("no answer from the plugin");
    }
}
