/*
 * Robolectric tests that push one frame through recognition and into the floating overlay.
 * TextRecognizer.put seeds the text lines; LocalOcr matches them against an AugmentCatalog built
 * from the static Constants fields; its callback passes the result to OcrOverlay.show or
 * showError. Each test then searches every window the WindowManager holds for views by text or
 * content description, clicks them, and checks what is shown. Constants are reset before each
 * test, and the single live overlay is closed before each new run and after each test, so window
 * counts reflect only the current overlay. The icon test adds a local HTTP server to check that an
 * icon is fetched once and then comes from the cache.
 */
package com.test.moveicons.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import com.sun.net.httpserver.HttpServer;
import com.test.moveicons.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The recognition path from the frame on, as CaptureService runs it: LocalOcr, then OcrOverlay. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The overlay from the latest run(); it is closed before the next run and in close(), so
     * windows() never holds a leftover overlay.
     */
    private OcrOverlay ui;

    /**
     * Resets the shared static Constants before every test: two tiered augments (k1 tier S, k5
     * tier A) and the five-entry hex list with no icon URL.
     */
    @Before public void data() {
        Constants.season = "S15";
        Constants.gamePlatform = "jcc";
        // Only 珠光莲花 (S) and 之力药水 (A) carry a tier, so any other recognised name is expected to
        // show "暂无评级".
        Constants.augmentData = "{\"season\":\"S15\",\"gamePlatform\":\"jcc\",\"source\":\"s\",\"version\":\"1\",\"items\":["
                + "{\"type\":\"all\",\"key\":\"k1\",\"name\":\"珠光莲花\",\"tier\":\"S\"},{\"type\":\"all\",\"key\":\"k5\",\"name\":\"之力药水\",\"tier\":\"A\"}]}";
        hex("");
    }

    @After public void close() {
        if (ui != null) ui.close();
    }

    /**
     * Keys k2 and k3 share the name 星界之力, which is why the editor lists that name twice; the image
     * argument becomes k1's imageUrl.
     */
    private static void hex(String image) {
        Constants.hex = "[{\"key\":\"k1\",\"name\":\"珠光莲花\",\"imageUrl\":\"" + image + "\"},"
                + "{\"key\":\"k2\",\"name\":\"星界之力\"},{\"key\":\"k3\",\"name\":\"星界之力\"},{\"key\":\"k4\",\"name\":\"冰霜之心II\"},"
                + "{\"key\":\"k5\",\"name\":\"之力药水\"}]";
    }

    /**
     * Builds a 240×40 box centred on (x, y); for example line("珠光莲花", 320, 540) spans 200..440 by
     * 520..560 in the 1920×1080 frame.
     */
    private static Text.Line line(String text, int x, int y) {
        return new Text.Line(text, new Rect(x - 120, y - 20, x + 120, y + 20));
    }

    /** Puts the frame's lines on the screen (when given) and runs one frame through, as CaptureService does. */
    private void run(Text.TextBlock... blocks) {
        // A call with no blocks seeds nothing and runs on whatever the recognizer holds; the error
        // test relies on this to reach the failed callback.
        if (blocks.length > 0) TextRecognizer.put(new Text(blocks));
        // Closing the previous overlay first keeps exactly one overlay window for the assertions
        // that count windows.
        if (ui != null) ui.close();
        ui = new OcrOverlay(app, () -> {}, () -> {});
        AugmentCatalog catalog;
        // When the catalog cannot be built (for example Constants.hex is null), its exception
        // message is shown and recognition is never started.
        try {
            catalog = new AugmentCatalog(app);
        } catch (Exception error) {
            ui.showError(error.getMessage());
            return;
        }
        // A blank bitmap is enough because the text comes from the seeded recognizer; the line x
        // positions 320, 960 and 1600 place one card in each third of the width.
        new LocalOcr().recognize(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888), catalog, new LocalOcr.Callback() {
            @Override public void done(AugmentMatcher.Match[] matches, List<AugmentMatcher.Line> lines, long elapsed) {
                ui.show(catalog, matches, lines, elapsed, null);
            }
            @Override public void failed(Exception error) {
                ui.showError("本地识别失败，请重拍；首次启动模型可能较慢。");
            }
        });
        // Runs the main-looper tasks the recognition callback and overlay updates were posted as,
        // so the views exist before any assertion.
        idle();
    }

    /**
     * The third name is split over two lines of one block, 40 px apart at y 520 and 560;
     * frameShowsThreeCardsWithTiers expects them joined into 冰霜之心II.
     */
    private void runThree() {
        run(new Text.TextBlock(line("珠光莲花", 320, 540)), new Text.TextBlock(line("星界之力", 960, 540)),
                new Text.TextBlock(line("冰霜之", 1600, 520), line("心II", 1600, 560)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every view added through the WindowManager, read from its Robolectric shadow; the overlay
     * and the editor each add one.
     */
    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews();
    }

    /** Every view in the overlay windows that passes the test. */
    private static List<View> all(Predicate<View> test) {
        List<View> found = new ArrayList<>();
        for (View window : windows()) collect(window, test, found);
        return found;
    }

    /**
     * Depth-first walk that checks the view itself before its children, so results follow tree
     * order.
     */
    private static void collect(View view, Predicate<View> test, List<View> found) {
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), test, found);
        }
    }

    /** Views whose text or description is the given one. */
    static List<View> find(String text) {
        // A view matches on its TextView text or its content description; String.valueOf turns a
        // missing description into "null", which no searched text equals.
        return all(view -> view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription())));
    }

    /**
     * Fails, naming the text, unless exactly one view matches, so a duplicated label is caught as
     * well as a missing one.
     */
    private View one(String text) {
        List<View> found = find(text);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /**
     * Two known names share one block and the third block is unrelated text; tier S appears once
     * for 珠光莲花 and "暂无评级" twice.
     */
    @Test public void frameShowsThreeCardsWithTiers() {
        run(new Text.TextBlock(line("珠光莲花", 320, 540), line("星界之力", 960, 540)), new Text.TextBlock(line("无关文字", 1600, 540)));
        assertEquals(1, windows().size());
        one("珠光莲花");
        one("星界之力");
        one("选择强化");
        one("强度评级 S");
        assertEquals(2, find("暂无评级").size());

        runThree();
        one("冰霜之心II");
    }

    /**
     * First case: a null hex makes the catalog constructor fail. Second: a valid catalog but a
     * failing recognition shows the fixed retry message, and neither error screen offers a ✎ edit
     * button.
     */
    @Test public void emptyCatalogOrFailedRecognitionShowsError() {
        Constants.hex = null;
        run();
        one("暂时无法识别");
        one("未收到强化信息，请返回 App 重新开启悬浮窗");

        hex("");
        run();
        one("暂时无法识别");
        one("本地识别失败，请重拍；首次启动模型可能较慢。");
        assertTrue(find("✎").isEmpty());
    }

    /**
     * The header's arrow flips with each click, and the help row is visible only while it points
     * up.
     */
    @Test public void helpToggles() {
        runThree();
        one("使用说明 ⌄").performClick();
        one("使用说明 ⌃");
        assertEquals(View.VISIBLE, ((View) find("重新选择截图范围").get(0).getParent()).getVisibility());
        one("使用说明 ⌃").performClick();
        one("使用说明 ⌄");
        assertEquals(View.GONE, ((View) find("重新选择截图范围").get(0).getParent()).getVisibility());
    }

    @Test public void editorFiltersAndReplacesCard() {
        runThree();
        // Opens the editor for the first card, which adds a second window and pre-fills the search
        // box with that card's name.
        find("✎").get(0).performClick();
        assertEquals(2, windows().size());
        EditText input = (EditText) one("强化名称搜索");
        assertEquals("珠光莲花", input.getText().toString());
        // Filtering on "之力" is expected to list 之力药水 first, then both 星界之力 entries.
        input.setText("之力");
        ListView list = (ListView) all(view -> view instanceof ListView).get(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(((AugmentMatcher.Entry) list.getAdapter().getItem(i)).name);
        assertEquals(List.of("之力药水", "星界之力", "星界之力"), shown);
        // Picking an entry closes the editor and replaces the card; its new tier A comes from
        // augmentData.
        list.performItemClick(null, 0, 0);
        assertEquals(1, windows().size());
        assertTrue(find("珠光莲花").isEmpty());
        one("强度评级 A");
        one("之力药水");
    }

    @Test public void iconLoadsFromServerThenFromCaches() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system choose a free port; only /a.png is served (an 8×8 PNG),
        // everything else gets a 404, and hits counts every request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean known = exchange.getRequestURI().getPath().equals("/a.png");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? png.size() : -1);
            if (known) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            hex(base + "a.png");
            runThree();
            ImageView icon = (ImageView) one("珠光莲花图标");
            // Polls for up to 250 × 20 ms = 5 s, idling the looper each time so the decoded icon
            // can be posted to the view.
            for (int i = 0; i < 250 && icon.getDrawable() == null; i++) { Thread.sleep(20); idle(); }
            assertNotNull(icon.getDrawable());
            // Once the icon is shown, its sibling at index 1 is hidden.
            assertEquals(View.GONE, ((ViewGroup) icon.getParent()).getChildAt(1).getVisibility());
            // Icons are cached on disk under cacheDir/augment-icons, named by the SHA-256 hex of
            // their URL.
            File cached = new File(app.getCacheDir(), "augment-icons/" + sha256(base + "a.png"));
            assertTrue(cached.isFile());

            // A second overlay for the same URL is expected to have the drawable right away,
            // without polling.
            runThree();
            assertNotNull(((ImageView) one("珠光莲花图标")).getDrawable());
            // b.png would 404 from the server, so seeding its cache file proves the icon comes
            // from disk; hits stays at 1 across all three runs.
            Files.copy(cached.toPath(), new File(cached.getParentFile(), sha256(base + "b.png")).toPath());
            hex(base + "b.png");
            runThree();
            icon = (ImageView) one("珠光莲花图标");
            for (int i = 0; i < 250 && icon.getDrawable() == null; i++) { Thread.sleep(20); idle(); }
            assertNotNull(icon.getDrawable());
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    private static String sha256(String value) throws Exception {
        // Lowercase hex, zero-padded to 64 characters, because BigInteger drops leading zero
        // bytes.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))));
    }
}
