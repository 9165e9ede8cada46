/*
 * Works out an ad object's price by trying, in order: the SDK's reported eCPM, field paths
 * remembered under a key of SDK version, plugin version and ad class, PricePathSearcher, and
 * finally PriceFinder's full reflective scan. A path that yields a positive price is remembered in
 * pathCache and saved through PricePathStore as JSON, on one background thread. initialize
 * restores saved paths on that same thread and removes entries stored under another SDK version.
 * Lookups that run before the restore finishes simply miss the cache and fall through to the
 * searches.
 */
package io.dcloud.sdk.poly.adapter.csj.pricing;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PricePathManager {
    /**
     * Keys look like sdkVersion_pluginVersion_adClassName. Each list stored here is a
     * CopyOnWriteArrayList, so applyCachedPaths can iterate on the caller's thread while the
     * executor appends.
     */
    private final Map<String, List<PriceResult.PricePath>> pathCache = new ConcurrentHashMap<>();
    private final PricePathStore pathStore;
    /**
     * Makes sure the restore is submitted at most once, and only after pathStore.init succeeds. A
     * failed init leaves this false, so a later initialize call tries again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final ExecutorService executor;
    /**
     * A read-only set exposed through getAllowedPackages.
     */
    private static final Set<String> allowedPackages;

    static {
        allowedPackages = Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList(
                        "com.bytedance",
                        "com.byazt"
                ))
        );
    }

    private PricePathManager() {
        this.pathStore = PricePathStore.getInstance();
        // One thread with an unbounded queue, so the restore and every save run one at a time in
        // submission order. allowCoreThreadTimeOut lets the idle thread end after 30 seconds. The
        // thread is a daemon, so it does not keep the process alive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1,
                1,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "GmPricePathThread-" + counter.getAndIncrement());
                        thread.setDaemon(true);
                        return thread;
                    }
                }
        );
        executor.allowCoreThreadTimeOut(true);
        this.executor = executor;
    }

    private static volatile PricePathManager instance;

    /**
     * Double-checked locking; the field is volatile, so other threads see the manager only once it
     * is fully built.
     */
    public static PricePathManager getInstance() {
        if (instance == null) {
            synchronized (PricePathManager.class) {
                if (instance == null) {
                    instance = new PricePathManager();
                }
            }
        }
        return instance;
    }

    public static void initialize(Context c) {
        PricePathManager instance = getInstance();
        if (instance.pathStore.init(c)) {
            if (instance.initialized.compareAndSet(false, true)) {
                instance.executor.submit(instance::restorePaths);
            }
        }
    }

    /**
     * Builds the restored lists in a local map first, then merges them. putIfAbsent keeps any list
     * already cached for a key rather than replacing it.
     */
    private void restorePaths() {
        Map<String, List<PriceResult.PricePath>> pathMap = new ConcurrentHashMap<>();
        List<String> staleKeys = new ArrayList<>();
        Map<String, String> map = pathStore.getAll();
        if (!map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Stops early if the running thread is interrupted.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                String key = entry.getKey();
                String json = entry.getValue();
                if (TextUtils.isEmpty(json)) {
                    continue;
                }
                List<PriceResult.PricePath> paths = parsePaths(json);
                // An entry that parses to nothing is skipped but left in the store.
                if (paths.isEmpty()) {
                    continue;
                }
                // Only the SDK version prefix is checked, not the plugin version. With current SDK
                // version V, a key V_P_Cls is restored and a key with any other first part is
                // deleted from the store.
                if (key.startsWith(TTAdSdk.getAdManager().getSDKVersion() + "_")) {
                    pathMap.put(key, new CopyOnWriteArrayList<>(paths));
                } else {
                    staleKeys.add(key);
                }
            }
            for (Map.Entry<String, List<PriceResult.PricePath>> entry : pathMap.entrySet()) {
                pathCache.putIfAbsent(entry.getKey(), entry.getValue());
            }
            for (String id : staleKeys) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                pathStore.remove(id);
            }
        }
    }

    /**
     * Returns null only for a null object or currency name; any other failure returns whatever the
     * result held when it happened.
     */
    public final PriceResult evaluatePrice(Object ecpmInfoObj, String currencyName) {
        if (ecpmInfoObj == null || currencyName == null) {
            return null;
        }
        // The cache key ties remembered paths to the exact SDK and plugin versions and the ad's
        // runtime class, since field layouts can differ between them.
        String cacheKey = TTAdSdk.getAdManager().getSDKVersion() + "_" + TTAdSdk.getAdManager().getPluginVersion() + "_" + ecpmInfoObj.getClass().getName();
        PriceResult result = new PriceResult();
        try {
            String ecpm = getEcpm(ecpmInfoObj);
            if (!TextUtils.isEmpty(ecpm)) {
                try {
                    double price = Double.parseDouble(ecpm);
                    if (price > 0.0) {
                        result.price = price;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // applyCachedPaths can set price to 0 or leave -1, and only a value above 0 stops the
            // fallback. If every later step also fails, the method returns this result, with the
            // cached paths still attached.
            if (!(result.price > 0.0)) {
                applyCachedPaths(ecpmInfoObj, cacheKey, result);
                if (!(result.price > 0.0)) {
                    // evaluateByPaths already queues its own save, so only the scan result is
                    // saved here.
                    PriceResult priceResult = evaluateByPaths(ecpmInfoObj, currencyName, cacheKey);
                    if (priceResult == null || priceResult.price <= 0.0) {
                        PriceResult scanResult = scanFields(ecpmInfoObj, currencyName);
                        if (scanResult != null && scanResult.price > 0.0) {
                            savePathAsync(cacheKey, scanResult);
                            return scanResult;
                        }
                    } else {
                        return priceResult;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns null only when something throws. An empty currency name gives a result with price -1
     * and no search. The search starts from an empty path, an identity-based seen set and depth 0.
     */
    private PriceResult evaluateByPaths(Object ecpmInfoObj, String currencyName, String cacheKey) {
        try {
            PricePathSearcher searcher = new PricePathSearcher();
            PriceResult result = new PriceResult();
            if (ecpmInfoObj != null && !TextUtils.isEmpty(currencyName)) {
                searcher.search(ecpmInfoObj, currencyName, result, new ArrayList<>(),
                        Collections.newSetFromMap(new IdentityHashMap<>()), 0);
                if (!result.paths.isEmpty() && result.price > 0.0) {
                    savePathAsync(cacheKey, result);
                }
            }
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Every cached path is added to result with the price it reads now, even -1. Price is set only
     * if some path reads 0 or more. For example, reads of 3.2 and -1 give price 3.2 with both
     * paths attached.
     */
    private void applyCachedPaths(Object ecpmInfoObj, String cacheKey, PriceResult result) {
        double maxPrice = -1.0;
        List<PriceResult.PricePath> cached = pathCache.get(cacheKey);
        if (cached != null && !cached.isEmpty()) {
            for (PriceResult.PricePath pricePath : cached) {
                double price = readPrice(ecpmInfoObj, pricePath);
                result.addPath(pricePath.path, price);
                if (price > maxPrice) {
                    maxPrice = price;
                }
            }
        }
        if (maxPrice >= 0.0) {
            result.price = maxPrice;
        }
    }

    /**
     * Queues only results that have paths and a price above 0. The same result object is also
     * returned to the caller, which is why addPath is synchronized and recordPath locks the list.
     */
    private void savePathAsync(String cacheKey, PriceResult result) {
        if (result.paths != null && !result.paths.isEmpty() && !(result.price <= 0.0)) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    recordPath(cacheKey, result);
                }
            });
        }
    }

    /**
     * Keeps only the first path whose price is within 0.001 of the result price. For example,
     * price 5.0 with paths [3.0 A, 5.0 B, 5.0 C] stores B alone. The path is stored without its
     * price, so cached entries compare on their steps. After an addition, the whole list for the
     * key is written again, replacing the saved JSON.
     */
    private void recordPath(String cacheKey, PriceResult result) {
        try {
            List<PriceResult.PricePath> pathsForKey = pathCache.get(cacheKey);
            if (pathsForKey == null) {
                pathsForKey = new CopyOnWriteArrayList<>();
            }
            boolean added = false;
            // Iterating a Collections.synchronizedList requires holding its lock, because addPath
            // may still be adding to it on the caller's thread.
            synchronized (result.paths) {
                for (PriceResult.PricePath pricePath : result.paths) {
                    if (pricePath == null) {
                        continue;
                    }
                    if (Math.abs(result.price - pricePath.price) < 0.001 && pricePath.price >= 0.0) {
                        PriceResult.PricePath pricePathToAdd = new PriceResult.PricePath(pricePath.path);
                        if (!pathsForKey.contains(pricePathToAdd)) {
                            pathsForKey.add(pricePathToAdd);
                            added = true;
                        }
                        // 只处理第一个价格匹配的路径
                        break;
                    }
                }
            }
            // A newly created list reaches the cache only when something was added to it, so no
            // empty lists are cached.
            if (added) {
                pathCache.put(cacheKey, pathsForKey);
                String jsonString = toJson(pathsForKey);
                if (!TextUtils.isEmpty(jsonString)) {
                    pathStore.save(cacheKey, jsonString);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null only when something throws. An empty currency name returns price -1 without
     * scanning.
     */
    private PriceResult scanFields(Object ecpmInfoObj, String currencyName) {
        try {
            PriceFinder priceFinder = new PriceFinder();
            PriceResult result = new PriceResult();
            if (ecpmInfoObj != null && !TextUtils.isEmpty(currencyName)) {
                result.price = priceFinder.findPrice(ecpmInfoObj, currencyName, result);
            }
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The SDK's getEcpm can return null, and evaluatePrice treats that, like "-1", as no price.
     */
    private static String getEcpm(Object obj) {
        // 1. 判空
        if (obj == null) return "-1";

        try {
            // 2. 使用统一变量接收结果，初始值为 null
            MediationAdEcpmInfo ecpmInfo = null;

            // 3. 使用 instanceof 逐个判断广告类型
            if (obj instanceof TTRewardVideoAd) {
                ecpmInfo = ((TTRewardVideoAd) obj).getMediationManager().getBestEcpm();
            } else if (obj instanceof TTFullScreenVideoAd) {
                ecpmInfo = ((TTFullScreenVideoAd) obj).getMediationManager().getBestEcpm();
            } else if (obj instanceof CSJSplashAd) {
                ecpmInfo = ((CSJSplashAd) obj).getMediationManager().getBestEcpm();
            } else if (obj instanceof TTNativeExpressAd) {
                ecpmInfo = ((TTNativeExpressAd) obj).getMediationManager().getBestEcpm();
            } else if (obj instanceof TTFeedAd) {
                ecpmInfo = ((TTFeedAd) obj).getMediationManager().getBestEcpm();
            }

            // 4. 如果获取到了 ecpmInfo，则调用 getEcpm() 方法
            if (ecpmInfo != null) {
                return ecpmInfo.getEcpm();
            }

        } catch (Throwable ex) {
            // 忽略异常
        }

        // 5. 所有情况都未处理，返回默认值
        return "-1";
    }

    /**
     * Runs recordPath directly on the calling thread, not on the executor.
     */
    public static void recordPathOf(PricePathManager manager, String cacheKey, PriceResult result) {
        manager.recordPath(cacheKey, result);
    }

    /**
     * Runs restorePaths directly on the calling thread, skipping the init and once-only checks in
     * initialize.
     */
    public static void restorePathsOf(PricePathManager manager) {
        manager.restorePaths();
    }

    public static Set<String> getAllowedPackages() {
        return allowedPackages;
    }

    /**
     * Replays a path from root. For each step it climbs step.level superclasses from the current
     * object's runtime class, reads the declared field by name, and indexes into a List or
     * Object[] when index is 0 or more. For example, step {p, level 1} on an object of class C
     * extends B reads B.p. Any missing link returns -1, and the last value may be any Number, not
     * only a double.
     */
    private static double readPrice(Object root, PriceResult.PricePath path) {
        if (root == null || path == null || path.path == null || path.path.isEmpty()) {
            return -1.0;
        }
        try {
            Object current = root;
            for (PriceResult.FieldStep step : path.path) {
                if (current == null) {
                    return -1.0;
                }
                Class<?> clazz = current.getClass();
                for (int i = 0; i < step.level; i++) {
                    if (clazz == null || clazz == Object.class) {
                        return -1.0;
                    }
                    clazz = clazz.getSuperclass();
                }
                if (clazz == null || clazz == Object.class) {
                    return -1.0;
                }
                Field field = clazz.getDeclaredField(step.fieldName);
                field.setAccessible(true);
                current = field.get(current);
                if (step.index != null && step.index >= 0) {
                    int idx = step.index;
                    if (current instanceof List<?>) {
                        List<?> list = (List<?>) current;
                        if (idx >= list.size()) {
                            return -1.0;
                        }
                        current = list.get(idx);
                    } else if (current instanceof Object[]) {
                        Object[] arr = (Object[]) current;
                        if (idx >= arr.length) {
                            return -1.0;
                        }
                        current = arr[idx];
                    } else {
                        return -1.0;
                    }
                }
            }
            if (current instanceof Number) {
                return ((Number) current).doubleValue();
            }
        } catch (Exception ignored) {
        }
        return -1.0;
    }

    /**
     * Returns null for an empty list. Prices are not written, since recorded cache entries carry
     * none.
     */
    private static String toJson(List<PriceResult.PricePath> pricePaths) {
        if (pricePaths == null || pricePaths.isEmpty()) return null;
        try {
            JSONArray array = new JSONArray();
            for (PriceResult.PricePath pp : pricePaths) {
                JSONObject json = pathToJson(pp);
                if (json != null) array.put(json);
            }
            return array.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject pathToJson(PriceResult.PricePath pricePath) throws JSONException {
        if (pricePath == null || pricePath.path == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        JSONArray elemArr = new JSONArray();
        for (PriceResult.FieldStep step : pricePath.path) {
            if (step == null) continue;
            JSONObject stepObj = new JSONObject();
            stepObj.put("fieldName", step.fieldName);
            stepObj.put("level", step.level);
            // Android's org.json removes the key when the value is null, so a step without an
            // index is saved with no index key, and parsePaths then reads it back as -1.
            stepObj.put("index", step.index);
            elemArr.put(stepObj);
        }
        obj.put("path", elemArr);
        return obj;
    }

    /**
     * A JSONException stops parsing and returns the paths read so far. A missing level becomes 0,
     * and a missing index becomes -1 rather than null, so a restored step does not equal a freshly
     * found step with a null index.
     */
    private static List<PriceResult.PricePath> parsePaths(String paths) {
        List<PriceResult.PricePath> result = new ArrayList<>();
        if (paths == null || paths.isEmpty()) {
            return result;
        }
        try {
            JSONArray outerArr = new JSONArray(paths);
            for (int i = 0; i < outerArr.length(); i++) {
                JSONObject obj = outerArr.getJSONObject(i);
                JSONArray elemArr = obj.getJSONArray("path");
                List<PriceResult.FieldStep> fieldStepList = new ArrayList<>();
                for (int j = 0; j < elemArr.length(); j++) {
                    JSONObject fieldStepJSON = elemArr.getJSONObject(j);
                    String fieldName = fieldStepJSON.optString("fieldName", "");
                    int index = (fieldStepJSON.has("index") && !fieldStepJSON.isNull("index")) ? fieldStepJSON.optInt("index") : -1;
                    int level = (fieldStepJSON.has("level") && !fieldStepJSON.isNull("level")) ? fieldStepJSON.optInt("level") : 0;
                    PriceResult.FieldStep step = new PriceResult.FieldStep(fieldName, index, level);
                    fieldStepList.add(step);
                }
                result.add(new PriceResult.PricePath(fieldStepList));
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

}
