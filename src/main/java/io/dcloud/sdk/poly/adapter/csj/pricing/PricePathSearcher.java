package io.dcloud.sdk.poly.adapter.csj.pricing;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Targeted search: walks the ad's fields into SDK objects, Lists and arrays, and records the path
 * of every positive double held by an object that also holds a String equal to the currency name.
 */
final class PricePathSearcher {
    /**
     * Levels of objects below the ad that are still walked.
     */
    private static final int MAX_DEPTH = 8;

    public PricePathSearcher() {
    }

    /**
     * Each step names the field, its superclass level and, for a List or array element, the
     * element's index, as readPrice follows it; result.price becomes the largest price found.
     */
    public final void search(Object obj, String currencyName, PriceResult result,
                             List<PriceResult.FieldStep> path, Set<Object> visited, int depth) {
        // Identity tracks visits, so cycles end and each object is walked once.
        if (obj == null || depth > MAX_DEPTH || !visited.add(obj)) {
            return;
        }
        List<Field> fields = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        int level = 0;
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass(), level++) {
            for (Field field : clazz.getDeclaredFields()) {
                if (!field.isSynthetic()) {
                    fields.add(field);
                    levels.add(level);
                }
            }
        }
        boolean hasName = false;
        for (Field field : fields) {
            if (field.getType() == String.class && TextUtils.equals((String) read(field, obj), currencyName)) {
                hasName = true;
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            int fieldLevel = levels.get(i);
            if (field.getType() == double.class) {
                Object price = read(field, obj);
                if (hasName && price instanceof Double && (Double) price > 0.0) {
                    List<PriceResult.FieldStep> pricePath = new ArrayList<>(path);
                    pricePath.add(new PriceResult.FieldStep(field.getName(), null, fieldLevel));
                    result.addPath(pricePath, (Double) price);
                    result.price = Math.max(result.price, (Double) price);
                }
                continue;
            }
            if (field.getType().isPrimitive()) {
                continue;
            }
            Object val = read(field, obj);
            if (val instanceof List || val instanceof Object[]) {
                // Iterates a copy so the SDK changing the list meanwhile cannot throw here.
                List<?> items = val instanceof List ? new ArrayList<>((List<?>) val) : Arrays.asList((Object[]) val);
                for (int j = 0; j < items.size(); j++) {
                    enter(items.get(j), currencyName, result, path,
                            new PriceResult.FieldStep(field.getName(), j, fieldLevel), visited, depth);
                }
            } else {
                enter(val, currencyName, result, path,
                        new PriceResult.FieldStep(field.getName(), null, fieldLevel), visited, depth);
            }
        }
    }

    /**
     * Only objects of the SDK's packages are entered, which keeps the walk out of platform and
     * library classes.
     */
    private void enter(Object val, String currencyName, PriceResult result, List<PriceResult.FieldStep> path,
                       PriceResult.FieldStep step, Set<Object> visited, int depth) {
        if (val == null) {
            return;
        }
        for (String pkg : PricePathManager.getAllowedPackages()) {
            if (val.getClass().getName().startsWith(pkg + ".")) {
                List<PriceResult.FieldStep> nextPath = new ArrayList<>(path);
                nextPath.add(step);
                search(val, currencyName, result, nextPath, visited, depth + 1);
                return;
            }
        }
    }

    private static Object read(Field field, Object obj) {
        try {
            field.setAccessible(true);
            return field.get(obj);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
