/*
 * Holds a price and the field paths that produced it. price starts at -1 for none found. paths is
 * a synchronized list filled through addPath, which skips a path already present with the same
 * price. PricePath and FieldStep compare by value, so lists of them can be searched and
 * deduplicated with contains.
 */
package io.dcloud.sdk.poly.adapter.csj.pricing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PriceResult {
    /**
     * Copies the step list, so later changes to the caller's list leave the stored path unchanged.
     * The same steps with a different price count as a new entry, for example [a,p] at 3.0 and
     * [a,p] at 4.0.
     */
    public final synchronized void addPath(List<FieldStep> path, double price) {
        PricePath newPath = new PricePath(price, new ArrayList<>(path));
        if (!paths.contains(newPath)) {
            paths.add(newPath);
        }
    }

    public double price = -1.0;
    final List<PricePath> paths = Collections.synchronizedList(new ArrayList<>());

    /**
     * A path built with the one-argument constructor keeps price 0.0, so such paths are equal
     * whenever their steps are equal.
     */
    public static class PricePath {
        double price;
        List<FieldStep> path;

        public PricePath(double price, List<FieldStep> path) {
            this.price = price;
            this.path = path;
        }

        public PricePath(List<FieldStep> path) {
            this.path = path;
        }

        @Override
        public final String toString() {
            return "{price="
                    + price
                    + ", path="
                    + path
                    + "}";
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PricePath pricePath = (PricePath) o;
            return Double.compare(pricePath.price, price) == 0 &&
                    Objects.equals(path, pricePath.path);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(price, path);
        }
    }

    /**
     * A single hop: fieldName is read from the class level superclasses above the holder's runtime
     * class, then an index of 0 or more selects an item of the List or array read. An index of
     * null or below 0 means no indexing.
     */
    public static class FieldStep {
        String fieldName;
        Integer index;
        int level;

        public FieldStep(String fieldName, Integer index, int level) {
            this.fieldName = fieldName;
            this.index = index;
            this.level = level;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FieldStep fieldStep = (FieldStep) o;
            // A null index and -1 both mean no indexing to readPrice, but they are not equal here.
            return Objects.equals(fieldName, fieldStep.fieldName) &&
                    Objects.equals(index, fieldStep.index) &&
                    level == fieldStep.level;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(fieldName, index, level);
        }

        @Override
        public final String toString() {
            return "{fieldName='"
                    + fieldName
                    + '\''
                    + ", index="
                    + index
                    + ", level="
                    + level
                    + "}";
        }
    }
}
