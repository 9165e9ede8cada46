/*
 * Parses a JSON ratings payload into an unmodifiable map of ratings, kept in row order, plus the
 * payload's source, version and a notice for the user. read checks the payload's season and
 * platform against the caller's selection and builds one Rating for each row of type "all". Any
 * malformed field makes the whole payload fall back to an empty result with a notice instead of
 * throwing.
 */
package com.test.moveicons;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AugmentRatings {
    public final Map<String, Rating> byKey;
    public final String source;
    public final String version;
    public final String notice;

    private AugmentRatings(Map<String, Rating> byKey, String source, String version, String notice) {
        this.byKey = Collections.unmodifiableMap(byKey);
        this.source = source;
        this.version = version;
        this.notice = notice;
    }

    public static AugmentRatings read(String value, String selectedSeason, String selectedPlatform) {
        if (value == null || value.trim().isEmpty()) return empty("暂无评级数据");
        try {
            JSONObject root = JSONObject.parseObject(value);
            if (root == null) throw new IllegalArgumentException("Empty payload");
            // A missing season or platform throws from required and lands in the catch below, so
            // only values that are present but different get the mismatch notice.
            if (!selectedSeason.equals(required(root, "season"))
                    || !selectedPlatform.equals(required(root, "gamePlatform"))) {
                return empty("评级数据与当前赛季或游戏不一致");
            }

            String source = required(root, "source");
            String version = required(root, "version");
            JSONArray items = root.getJSONArray("items");
            if (items == null) throw new IllegalArgumentException("Missing items");
            Map<String, Rating> byKey = new LinkedHashMap<>();
            boolean hasConditional = false;
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item == null) throw new IllegalArgumentException("Invalid row");
                // Rows of any other type, or with no type, are skipped but remembered, so the
                // notice can say that conditional ratings were left out.
                if (!"all".equals(item.getString("type"))) {
                    hasConditional = true;
                    continue;
                }
                Rating rating = new Rating(item);
                // A repeated key rejects the whole payload, not just the later row.
                if (byKey.put(rating.key, rating) != null) throw new IllegalArgumentException("Duplicate key");
            }
            // Conditional rows win over emptiness: a payload with one "all" row and one
            // conditional row yields a one-entry map and the conditional notice.
            String notice = hasConditional ? "仅展示通用评级，未应用条件评级"
                    : byKey.isEmpty() ? "暂无评级数据" : "";
            return new AugmentRatings(byKey, source, version, notice);
        } catch (RuntimeException exception) {
            return empty("评级数据格式有误，未应用");
        }
    }

    private static String required(JSONObject item, String field) {
        String value = item.getString(field);
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("Missing " + field);
        return value.trim();
    }

    private static AugmentRatings empty(String notice) {
        return new AugmentRatings(new LinkedHashMap<>(), "", "", notice);
    }

    public static final class Rating {
        public final String key;
        public final String name;
        public final String tier;
        public final String description;
        public final String quality;
        public final String imageId;

        Rating(JSONObject item) {
            this.key = required(item, "key");
            this.name = required(item, "name");
            this.tier = required(item, "tier");
            // Tier must be exactly one of the five letters after trimming, so "S " passes and "SS"
            // fails.
            if (!tier.matches("[SABCD]")) throw new IllegalArgumentException("Invalid tier");
            // Reads "description" when present and otherwise "desc"; this field, quality and
            // imageId stay null when absent.
            this.description = item.getString(item.getString("description") == null ? "desc" : "description");
            this.quality = item.getString("quality");
            this.imageId = item.getString("id");
        }
    }
}
