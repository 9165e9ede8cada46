/*
 * Matches OCR text lines against augment names and aliases, and picks the likeliest row of three
 * choices on screen. Names are reduced by normalize() to keys in a map that may hold several
 * entries per key. match() tries an exact key lookup, then a single-edit fuzzy search that must
 * have one unambiguous result. findThree() filters lines by screen position, matches them, and
 * groups the matches into three columns around each candidate row.
 */
package com.test.moveicons.ocr;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AugmentMatcher {

    public static final class Entry {

        public final String name;

        public final String description;

        public final String quality;

        public final List<String> aliases;

        public final String key;

        public final String tier;

        public final String imageId;

        public Entry(String name, String description, String quality, String key) {
            this(name, description, quality, key, "", Collections.emptyList());
        }

        public Entry(String name, String description, String quality, String key, String tier, List<String> aliases) {
            this(name, description, quality, key, tier, aliases, "");
        }

        public Entry(String name, String description, String quality, String key, String tier, List<String> aliases, String imageId) {
            this.name = name;
            this.description = description;
            this.quality = quality;
            this.key = key;
            this.tier = tier;
            // Aliases are copied into an unmodifiable list; a null imageId becomes an empty
            // string.
            this.aliases = Collections.unmodifiableList(new ArrayList<>(aliases));
            this.imageId = imageId == null ? "" : imageId;
        }
    }

    public static final class Line {

        public final String text;

        /**
         * x and y are compared with fractions of the screen in findThree, and x times 3 picks a
         * column.
         */
        public final float x;

        public final float y;

        public final float height;

        public Line(String text, float x, float y, float height) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.height = height;
        }
    }

    public static final class Match {

        public final List<Entry> entries;

        public final Line line;

        /**
         * True when the line matched only after the trailing-bar rewrite or through a fuzzy match.
         */
        public final boolean approximate;

        Match(List<Entry> entries, Line line, boolean approximate) {
            this.entries = entries;
            this.line = line;
            this.approximate = approximate;
        }
    }

    /**
     * Insertion order keeps the fuzzy scan in a stable order; one key can hold several entries
     * that share a name.
     */
    private final Map<String, List<Entry>> dictionary = new LinkedHashMap<>();

    public AugmentMatcher(List<Entry> entries) {
        for (Entry entry : entries) {
            addName(entry.name, entry);
            for (String alias : entry.aliases) addName(alias, entry);
        }
    }

    private void addName(String name, Entry entry) {
        String key = normalize(name);
        if (!key.isEmpty()) {
            List<Entry> candidates = dictionary.computeIfAbsent(key, ignored -> new ArrayList<>());
            // The contains check stops an entry from being listed twice when an alias normalizes
            // to its own name.
            if (!candidates.contains(entry)) candidates.add(entry);
        }
    }

    /**
     * NFKC folds full-width and compatibility forms, then case is raised and everything except Han
     * characters, A-Z, digits and + is dropped. For example, "Tiny Titans II" becomes
     * "TINYTITANSII".
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toUpperCase(Locale.ROOT)
                .replaceAll("[^\\p{IsHan}A-Z0-9+]", "");
    }

    public Match match(Line line) {
        String exactKey = normalize(line.text);
        // Trailing bars (| or 丨) followed only by bars, I, l or 1 become I, so an OCR'd "X|丨" is
        // tried as "XII".
        String rawText = line.text.trim().replaceAll("[|丨](?=[|丨Il1]*$)", "I");
        String fuzzyKey = normalize(rawText);
        if (fuzzyKey.isEmpty()) return null;

        List<Entry> exact = dictionary.get(fuzzyKey);
        // The lookup uses the rewritten key; if it differs from the plain key, the match is marked
        // approximate.
        if (exact != null) return new Match(exact, line, !fuzzyKey.equals(exactKey));
        // Keys shorter than 4 characters get no fuzzy matching, which avoids false hits on short
        // fragments.
        if (fuzzyKey.length() < 4) return null;

        List<Entry> unique = null;
        for (Map.Entry<String, List<Entry>> candidate : dictionary.entrySet()) {
            String name = candidate.getKey();
            if (name.length() < 4 || Math.abs(fuzzyKey.length() - name.length()) > 1) {
                continue;
            }
            String fuzzySuffix = suffix(fuzzyKey);
            String candidateSuffix = suffix(name);
            boolean sameSuffix = fuzzySuffix.equals(candidateSuffix);
            // A candidate ending in I, II or III also accepts an OCR suffix where L or 1 stand in
            // for I; otherwise the trailing Latin, digit or + run must be identical.
            boolean roman = candidateSuffix.matches("I{1,3}")
                    && fuzzySuffix.replace('L', 'I').replace('1', 'I').equals(candidateSuffix);
            if (!(sameSuffix || roman) || distance(fuzzyKey, name) != 1) continue;
            // A second hit is tolerated only if it points to the same set of entries; hits to
            // different entries mean the text is ambiguous, and null is returned.
            if (unique == null
                    || new HashSet<>(unique).equals(new HashSet<>(candidate.getValue()))) {
                unique = candidate.getValue();
            } else {
                return null;
            }
        }
        return unique == null ? null : new Match(unique, line, true);
    }

    /**
     * Returns the trailing run of A-Z, digits and +, e.g. "力量II" gives "II"; an all-Latin key is
     * returned whole.
     */
    private static String suffix(String value) {
        int start = value.length();
        while (start > 0) {
            char character = value.charAt(start - 1);
            if ((character >= 'A' && character <= 'Z')
                    || Character.isDigit(character)
                    || character == '+') {
                start--;
            } else {
                break;
            }
        }
        return value.substring(start);
    }

    /**
     * Levenshtein edit distance kept in a single row, with diagonal holding the previous row's
     * value at column-1; e.g. "ABCD" and "ABXD" give 1.
     */
    private static int distance(String left, String right) {
        int[] previous = new int[right.length() + 1];
        for (int column = 0; column < previous.length; column++) previous[column] = column;
        for (int row = 1; row <= left.length(); row++) {
            int diagonal = previous[0];
            previous[0] = row;
            for (int column = 1; column <= right.length(); column++) {
                int above = previous[column];
                previous[column] = Math.min(
                        Math.min(previous[column] + 1, previous[column - 1] + 1),
                        diagonal + (left.charAt(row - 1) == right.charAt(column - 1) ? 0 : 1)
                );
                diagonal = above;
            }
        }
        return previous[right.length()];
    }

    public Match[] findThree(List<Line> detected) {
        List<Match> candidates = new ArrayList<>();
        for (Line line : detected) {
            // Lines near the screen edges or outside the middle vertical band are ignored.
            if (line.x < 0.08F
                    || line.x > 0.92F
                    || line.y < 0.12F
                    || line.y > 0.82F) {
                continue;
            }
            Match match = match(line);
            if (match != null) candidates.add(match);
        }

        Match[] best = new Match[3];
        float bestScore = 0;
        // Each match in turn serves as the anchor row; only matches within the vertical tolerance
        // of that anchor compete for its three columns.
        for (Match anchor : candidates) {
            Match[] slots = new Match[3];
            for (Match candidate : candidates) {
                if (Math.abs(candidate.line.y - anchor.line.y)
                        > Math.max(0.055F, anchor.line.height * 1.7F)) {
                    continue;
                }
                // Splits the width into thirds; x at or above 1 is clamped into the last column.
                int column = Math.min(2, (int) (candidate.line.x * 3));
                if (slots[column] == null || score(candidate) > score(slots[column])) {
                    slots[column] = candidate;
                }
            }
            float total = 0;
            for (Match candidate : slots) {
                if (candidate != null) {
                    // The +10 per filled slot makes the number of columns found outweigh quality,
                    // since score() is at most 3. Three approximate slots of height 0.05 total
                    // 31.5 and beat two exact ones at 26.
                    total += score(candidate) + 10;
                }
            }
            // The strict comparison keeps the earlier anchor on ties. With no candidates, an array
            // of three nulls is returned; otherwise some slots may still be null.
            if (total > bestScore) {
                best = slots;
                bestScore = total;
            }
        }
        return best;
    }

    private static float score(Match match) {
        // An exact match adds 2, and taller text adds up to 1, with height capped at 0.10.
        return (match.approximate ? 0 : 2) + Math.min(match.line.height, 0.10F) * 10;
    }
}
