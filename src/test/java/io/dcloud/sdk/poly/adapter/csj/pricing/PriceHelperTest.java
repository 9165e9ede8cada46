/*
 * Robolectric tests for PriceHelper.evaluatePrice, which prices an ad object and learns the field
 * path that led to its price. Learned paths are saved by PricePathManager on a single worker into
 * PricePathStore, under a key of SDK version, plugin version and the ad's class name, and restored
 * by initialize. Each test starts from a fresh manager reset by reflection, drains the worker
 * before reading the store, and restarts it to check that paths survive a new process. The nested
 * classes hide bids where a path search cannot reach them, and Deep gives each step form of a path
 * a known value to read.
 */
package io.dcloud.sdk.poly.adapter.csj.pricing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bytedance.msdk.StandInRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PriceHelperTest {
    /**
     * Prefix of every key this SDK and plugin version may store; keys with any other prefix are
     * dropped on initialize.
     */
    private static final String KEY = TTAdSdk.getAdManager().getSDKVersion() + "_"
            + TTAdSdk.getAdManager().getPluginVersion() + "_";

    /** Outside the SDK's packages: the path search does not enter it, the field scan does. */
    static class Holder {
        final Object bid;

        Holder(Object bid) {
            this.bid = bid;
        }
    }

    /**
     * The bid sits one object away at holder.bid, in a class outside the SDK's packages.
     */
    static class HeldBidAd {
        final Holder holder;

        HeldBidAd(String currency, double price) {
            holder = new Holder(new StandInRewardVideoAd.Bid(currency, price));
        }
    }

    /** Bids inside objects inside a list field, all outside the SDK's packages. */
    static class Box {
        final List<Object> bids;

        Box(Object... bids) {
            this.bids = Arrays.asList(bids);
        }
    }

    static class Crate {
        final List<Box> boxes;

        Crate(Box... boxes) {
            this.boxes = Arrays.asList(boxes);
        }
    }

    /**
     * The first box is empty, so a learned path has to reach the second box's bids (2 and 5.5);
     * the test expects 5.5.
     */
    static class CratedBidAd {
        final Crate crate;

        CratedBidAd(String currency) {
            crate = new Crate(new Box(), new Box(new StandInRewardVideoAd.Bid(currency, 2),
                    new StandInRewardVideoAd.Bid(currency, 5.5)));
        }
    }

    static class Base {
        final double low;

        Base(double low) {
            this.low = low;
        }
    }

    /**
     * Every path in learnedPathsAreReadStepByStep reads from this shape: low = 1 comes from the
     * superclass (level 1), list[1].low = 4, array[0].low = 8, text is not a number and none is
     * null.
     */
    static class Deep extends Base {
        final List<Base> list = Arrays.asList(new Base(2), new Base(4));
        final Base[] array = {new Base(8)};
        final String text = "x";
        Base none;

        Deep() {
            super(1);
        }
    }

    /** A fresh manager (as in a new process) whose store is this test's app preferences. */
    @Before
    public void restart() throws Exception {
        // Clearing the singleton by reflection makes the next initialize build a new manager that
        // restores from the store, as a new process would.
        Field instance = PricePathManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PriceHelper.initialize(RuntimeEnvironment.getApplication());
        // initialize queues the restore on the worker; draining makes sure it finished before the
        // test prices anything.
        drain();
    }

    /** Waits for every restore and save queued so far on the manager's single worker. */
    private static void drain() throws Exception {
        Field executor = PricePathManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(PricePathManager.getInstance())).submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    private static double price(Object ad) {
        // evaluatePrice gives -1 when nothing can be priced; null input is checked separately in
        // nullOrUnpriceable.
        return PriceHelper.evaluatePrice(ad, "CNY").price;
    }

    private static String stored(Object ad) {
        // The raw JSON list of paths saved for that ad class, or null when none was learned.
        return PricePathStore.getInstance().getAll().get(KEY + ad.getClass().getName());
    }

    private static PriceResult.FieldStep step(String name, Integer index, int level) {
        return new PriceResult.FieldStep(name, index, level);
    }

    @Test
    public void bestEcpmPricesTheAd() throws Exception {
        // The constructor value 12.5 is used over the CNY bid of 3, and no path is stored for it.
        assertEquals(12.5, price(new StandInRewardVideoAd("12.5").addBid("CNY", 3)), 0);
        drain();
        assertNull(stored(new StandInRewardVideoAd(null)));
    }

    @Test
    public void pathSearchPricesAndItsPathPricesTheNextAd() throws Exception {
        // The USD bid of 9 is skipped, and 6 wins over 4 among the CNY bids; the stored path
        // points at bids[2].price.
        assertEquals(6, price(new StandInRewardVideoAd(null).addBid("USD", 9).addBid("CNY", 4).addBid("CNY", 6)), 0);
        drain();
        StandInRewardVideoAd next = new StandInRewardVideoAd("0").addBid("", 1).addBid("", 2).addBid("", 7);
        assertEquals("[{\"path\":[{\"fieldName\":\"bids\",\"level\":0,\"index\":2},"
                + "{\"fieldName\":\"price\",\"level\":0}]}]", stored(next));
        // no bid of the next ad is in CNY: only the learned path can price it
        assertEquals(7, price(next), 0);
    }

    @Test
    public void fieldScanPricesWhatTheSearchCannotAndItsPathIsKept() throws Exception {
        // The first ad is priced by the field scan; after the drain its saved path prices the
        // second ad, whose bid has no currency.
        assertEquals(5, price(new HeldBidAd("CNY", 5)), 0);
        drain();
        assertEquals(3, price(new HeldBidAd("", 3)), 0);
    }

    @Test
    public void fieldScanPathThroughAListItemPricesAfterInitialize() throws Exception {
        // The path through a list item is saved, restored by restart(), and then prices an ad
        // whose bids carry no currency.
        assertEquals(5.5, price(new CratedBidAd("CNY")), 0);
        drain();
        restart();
        assertEquals(5.5, price(new CratedBidAd("")), 0);
    }

    @Test
    public void nullOrUnpriceable() throws Exception {
        // A null ad gives a null result rather than a price of -1.
        assertNull(PriceHelper.evaluatePrice(null, "CNY"));
        // The value "abc" is not a number and the only bid is in USD, so the price is -1 and
        // nothing is stored.
        StandInRewardVideoAd ad = new StandInRewardVideoAd("abc").addBid("USD", 2);
        assertEquals(-1.0, price(ad), 0);
        drain();
        assertNull(stored(ad));
    }

    @Test
    public void initializeRestoresThisVersionsPathsAndDropsOthers() throws Exception {
        PricePathStore store = PricePathStore.getInstance();
        String path = "{\"path\":[{\"fieldName\":\"low\",\"level\":1}]}";
        // The valid path is kept and the broken entry beside it is ignored; the key with an extra
        // "0.1_" prefix belongs to another version and is deleted.
        store.save(KEY + Deep.class.getName(), "[" + path + ",{\"broken\":1}]");
        store.save("0.1_" + KEY + Deep.class.getName(), "[" + path + "]");
        restart();
        assertEquals(1, price(new Deep()), 0);
        assertEquals(Collections.singleton(KEY + Deep.class.getName()), store.getAll().keySet());
    }

    /** readPrice on levels, indexes and broken paths, before and after the JSON round trip. */
    @Test
    public void learnedPathsAreReadStepByStep() throws Exception {
        List<List<PriceResult.FieldStep>> paths = Arrays.asList(
                Arrays.asList(step("low", null, 1)),
                Arrays.asList(step("list", 1, 0), step("low", -1, 0)),
                Arrays.asList(step("array", 0, 0), step("low", null, 0)),
                Arrays.asList(step("low", null, 0)),
                Arrays.asList(step("low", null, 3)),
                Arrays.asList(step("list", 2, 0), step("low", null, 0)),
                Arrays.asList(step("text", 0, 0)),
                Arrays.asList(step("text", null, 0)),
                Arrays.asList(step("none", null, 0), step("low", null, 0)));
        // Each path is recorded on its own with price 1, so all nine end up under Deep's key.
        for (List<PriceResult.FieldStep> path : paths) {
            PriceResult taught = new PriceResult();
            taught.price = 1;
            taught.addPath(path, 1);
            PricePathManager.recordPathOf(PricePathManager.getInstance(), KEY + Deep.class.getName(), taught);
        }
        // Expected reading for each path in order: low at level 1, list[1].low (its -1 index is
        // ignored), array[0].low, then -1 for low at level 0 or 3, list index 2 out of range, an
        // index on a String, a non-numeric String, and a null field.
        double[] readings = {1, 4, 8, -1, -1, -1, -1, -1, -1};
        // The first round reads the paths as recorded; restart() then reloads them from JSON for
        // the second round.
        for (int run = 0; run < 2; run++) {
            PriceResult result = PriceHelper.evaluatePrice(new Deep(), "CNY");
            // The overall price is the highest reading, 8.
            assertEquals(8, result.price, 0);
            assertArrayEquals(readings, result.paths.stream().mapToDouble(p -> p.price).toArray(), 0);
            restart();
        }
    }
}
