/*
 * Turns augment JSON of several shapes into AugmentMatcher.Entry objects for matching, adding a
 * tier and alternate names from AugmentRatings. payload picks the JSON string out of a response
 * root, and read parses it. append then walks the result recursively, flattening nested arrays and
 * compact tuples, while first and imageUrl normalise the field values.
 */
package com.test.moveicons.ocr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.test.moveicons.AugmentRatings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HostAugments {
    /**
     * A "hex" key wins even when its value is null; otherwise dataObj.hexs is used, and a dataObj
     * that is not an object gives null.
     */
    public static String payload(JSONObject root) {
        if (root.containsKey("hex")) return root.getString("hex");
        try {
            JSONObject data = root.getJSONObject("dataObj");
            return data == null ? null : data.getString("hexs");
        } catch (RuntimeException error) {
            return null;
        }
    }

    /**
     * Any parse or shape error returns an empty list rather than a partial one.
     */
    public static List<AugmentMatcher.Entry> read(String raw, AugmentRatings ratings, String mode) {
        ArrayList<AugmentMatcher.Entry> result = new ArrayList<>();
        if (raw == null) return result;
        try {
            append(JSON.parse(raw), ratings, mode, result, new HashSet<>());
        } catch (RuntimeException ignored) {
            result.clear();
        }
        return result;
    }

    private static void append(Object node, AugmentRatings ratings, String mode, List<AugmentMatcher.Entry> result, Set<String> seen) {
        if (node instanceof JSONArray) {
            JSONArray items = (JSONArray) node;
            // Compact form: [id, name, desc?]
            if (items.size() >= 2 && items.get(0) instanceof String && items.get(1) instanceof String) {
                JSONObject item = new JSONObject();
                item.put("hexId", items.getString(0));
                item.put("img", items.getString(0));
                item.put("name", items.getString(1));
                if (items.size() > 2) item.put("desc", items.getString(2));
                append(item, ratings, mode, result, seen);
                return;
            }
            // Other arrays are walked element by element at any depth; scalars that are not
            // objects are skipped.
            for (Object item : items) append(item, ratings, mode, result, seen);
            return;
        }
        if (!(node instanceof JSONObject)) return;
        JSONObject item = (JSONObject) node;
        String key = first(item, "hexId", "key", "id");
        // In "jcc" mode the jcc names are preferred, falling back to name.
        String displayName = "jcc".equals(mode) ? first(item, "jccname", "jccName", "name") : first(item, "name");
        // An entry needs both a key and a name; seen keeps only the first entry for each key.
        if (key.isEmpty() || displayName.isEmpty() || !seen.add(key)) return;
        AugmentRatings.Rating rating = ratings.byKey.get(key);
        List<String> names = new ArrayList<>();
        String plainName = first(item, "name");
        // Both the plain name and the ratings name are kept as alternates when they differ from
        // the display name, so either one can match.
        if (!plainName.isEmpty() && !plainName.equals(displayName)) names.add(plainName);
        if (rating != null && !rating.name.equals(displayName)) names.add(rating.name);
        result.add(new AugmentMatcher.Entry(
                displayName,
                first(item, "desc", "description"),
                first(item, "quality"),
                key,
                rating == null ? "" : rating.tier,
                names,
                imageUrl(first(item, "imageUrl", "iconUrl", "img", "imageId"))
        ));
    }

    /**
     * Absolute links are kept and protocol-relative ones get "https:". Bare file names made of
     * letters, digits, "_", "." or "-" get a fixed base path, plus ".png" if it is missing.
     * Anything else, including an empty value, becomes "".
     */
    public static String imageUrl(String value) {
        if (value.startsWith("https://") || value.startsWith("http://")) return value;
        if (value.startsWith("//")) return "https:" + value;
        if (value.isEmpty() || !value.matches("[A-Za-z0-9_.-]+")) return "";
        return "https://static.tftplay.com/tft/img/hex/" + value + (value.endsWith(".png") ? "" : ".png");
    }

    /**
     * Returns the trimmed value of the first non-blank field, or "" when there is none, so callers
     * never get null.
     */
    private static String first(JSONObject item, String... names) {
        for (String name : names) {
            String value = item.getString(name);
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }
}
