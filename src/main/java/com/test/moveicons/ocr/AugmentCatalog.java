/*
 * Builds the list of augment entries shown by the overlay from the shared constants. It first
 * reads the ratings, then passes them to HostAugments to get the raw entries, and copies each one
 * with a cleaned description. Construction fails if no entries come through, so an existing
 * catalog always holds at least one entry.
 */
package com.test.moveicons.ocr;

import android.content.Context;
import android.text.Html;

import com.test.moveicons.AugmentRatings;
import com.test.moveicons.Constants;

import java.util.ArrayList;
import java.util.List;

public final class AugmentCatalog {
    public final List<AugmentMatcher.Entry> entries = new ArrayList<>();
    public final String season = Constants.season;
    /**
     * Maps the platform code to one of two fixed display labels; any value other than "jcc" gets
     * the second label.
     */
    public final String platform = "jcc".equals(Constants.gamePlatform) ? "金铲铲" : "云顶";

    public final AugmentRatings ratings;

    public AugmentCatalog(Context context) {
        // Ratings are read before the entries because HostAugments.read takes them as input.
        ratings = AugmentRatings.read(
                Constants.augmentData,
                season,
                Constants.gamePlatform
        );
        for (AugmentMatcher.Entry entry : HostAugments.read(
                Constants.hex,
                ratings,
                Constants.gamePlatform
        )) {
            String description = entry.description;
            // A null or whitespace-only description gets a fixed placeholder text; any other
            // description has its HTML markup turned into plain text.
            if (description == null || description.trim().isEmpty()) {
                description = "暂无效果说明";
            } else {
                description = Html.fromHtml(description).toString();
            }
            entries.add(new AugmentMatcher.Entry(entry.name, description, entry.quality, entry.key, entry.tier, entry.aliases, entry.imageId));
        }
        // An empty list means no augment data was received.
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("未收到强化信息，请返回 App 重新开启悬浮窗");
        }
    }
}
