/*
 * Filters entries by a typed query using the same normalization as the OCR matcher. Results are
 * ranked exact first, then prefix, then substring, and each entry uses the best rank of its name
 * and aliases.
 */
package com.test.moveicons.ocr;

import java.util.ArrayList;
import java.util.List;

public final class AugmentSearch {

    private AugmentSearch() {
    }

    public static List<AugmentMatcher.Entry> find(
            List<AugmentMatcher.Entry> entries, String query
    ) {
        // A null query is treated as empty.
        String normalized = AugmentMatcher.normalize(query == null ? "" : query);
        List<AugmentMatcher.Entry> exact = new ArrayList<>();
        List<AugmentMatcher.Entry> prefix = new ArrayList<>();
        List<AugmentMatcher.Entry> contains = new ArrayList<>();
        // An empty normalized query, including one made only of dropped characters, returns a copy
        // of all entries in their original order.
        if (normalized.isEmpty()) return new ArrayList<>(entries);

        for (AugmentMatcher.Entry entry : entries) {
            int match = score(entry.name, normalized);
            for (String alias : entry.aliases) {
                match = Math.min(match, score(alias, normalized));
            }
            // Rank 3 (no match) drops the entry. Within each bucket the input order is kept, e.g.
            // query "tit" puts "Titanic" in the prefix bucket.
            if (match == 0) exact.add(entry);
            else if (match == 1) prefix.add(entry);
            else if (match == 2) contains.add(entry);
        }
        exact.addAll(prefix);
        exact.addAll(contains);
        return exact;
    }

    private static int score(String name, String query) {
        String text = AugmentMatcher.normalize(name);
        if (text.equals(query)) return 0;
        if (text.startsWith(query)) return 1;
        if (text.contains(query)) return 2;
        return 3;
    }
}
