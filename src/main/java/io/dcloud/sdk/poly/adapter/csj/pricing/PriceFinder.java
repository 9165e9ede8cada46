/*
 * Searches an ad object's reachable fields by reflection for the largest positive double held by
 * an object that also has a String field equal to the given currency name. findPrice takes each
 * field of the root, and collectCandidates walks the objects in SDK packages reachable from that
 * field's value, gathering Comparable candidates together with the field path that reached each
 * one. Candidates that have a double field and a matching String, and that look like SDK classes,
 * go to pickMaxPrice. pickMaxPrice records the path of its largest double into the PriceResult,
 * and findPrice returns the maximum over all candidates. listFields supplies every field list,
 * tagging each field with the number of superclass steps above the runtime class that declare it.
 */
package io.dcloud.sdk.poly.adapter.csj.pricing;

import android.text.TextUtils;

import com.bykv.vk.openvk.api.proto.Bridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

final class PriceFinder {
    public PriceFinder() {
    }

    /**
     * Pairs a declared field with its depth: 0 for the object's runtime class, 1 for its
     * superclass, and so on. readPrice later climbs the same number of superclasses to find the
     * field again by name.
     */
    public static final class FieldRef {
        private final Field field;
        private final int depth;

        private FieldRef(Field field, int depth) {
            this.field = field;
            this.depth = depth;
        }

        public static Field getField(FieldRef fieldRef) {
            return fieldRef.field;
        }

        public static int getDepth(FieldRef fieldRef) {
            return fieldRef.depth;
        }
    }

    /**
     * Returns -1 for a null root or when no candidate matches. A matching candidate whose doubles
     * are all zero or negative contributes 0, because pickMaxPrice starts from 0, so the result
     * can be 0 rather than -1.
     */
    public final double findPrice(Object obj, String currencyName, PriceResult result) {
        double maxPrice = -1.0;
        if (obj == null) {
            return -1.0;
        }
        try {
            // Each root field starts its own walk with a fresh visited map, so an object reachable
            // from two root fields can be collected, and its price recorded, once for each field.
            List<FieldRef> adFields = listFields(obj);
            for (FieldRef fieldRef : adFields) {
                Field field = FieldRef.getField(fieldRef);
                // Private fields need this before get, and a failure here ends the whole scan
                // through the outer catch.
                field.setAccessible(true);
                Object candidate = field.get(obj);
                if (candidate == null) {
                    continue;
                }
                // fieldTree and candidatePaths stay in step: entry i of the path list leads from
                // candidate to object i.
                ArrayList<Object> fieldTree = new ArrayList<>();
                ArrayList<List<PriceResult.FieldStep>> candidatePaths = new ArrayList<>();
                // The field's own value is only walked, never taken as a candidate itself;
                // candidates come from the fields and list items below it.
                collectCandidates(candidate, new IdentityHashMap<>(), fieldTree, candidatePaths, new ArrayList<>());
                for (int i = 0; i < fieldTree.size(); i++) {
                    Object treeField = fieldTree.get(i);
                    List<FieldRef> fields = listFields(treeField);
                    // A failure to read a String field throws out of this call and ends the scan,
                    // keeping the maximum found so far.
                    if (!matchesPriceAndName(fields, treeField, currencyName)) {
                        continue;
                    }

                    // A candidate must be a Bridge, have a '$' in its class name, or extend some
                    // class other than Object. A matching object that fails all three is skipped.
                    boolean isSdkObject = treeField instanceof Bridge
                            || treeField.getClass().getName().contains("$")
                            || treeField.getClass().getSuperclass() != Object.class;
                    if (!isSdkObject) {
                        continue;
                    }

                    List<PriceResult.FieldStep> candidatePath = candidatePaths.get(i);
                    // The path given to pickMaxPrice runs root field, then candidate path. For
                    // example, root field a at depth 0 and candidate path [b, c index 2] give [a,
                    // b, c[2]], and pickMaxPrice appends the winning double field, say p, to make
                    // [a, b, c[2], p].
                    double max = pickMaxPrice(
                            fields,
                            treeField,
                            result,
                            buildPath(field, FieldRef.getDepth(fieldRef), new ArrayList<>(), candidatePath)
                    );
                    maxPrice = Math.max(maxPrice, max);

                }
            }
        } catch (Throwable ignored) {
        }
        // This holds the best price seen before the loop ended, normally or through a swallowed
        // throwable.
        return maxPrice;
    }

    /**
     * Returns true as soon as both a double field of any value and a non-empty String field equal
     * to currencyName have been seen. Only primitive double counts, not Double or float. A null
     * currencyName never matches, since any non-empty value differs from it.
     */
    private static boolean matchesPriceAndName(List<FieldRef> fields, Object obj, String currencyName) throws IllegalAccessException {
        boolean hasPrice = false;
        boolean hasName = false;
        for (FieldRef fieldRef : fields) {
            Field field = FieldRef.getField(fieldRef);
            field.setAccessible(true);
            if (field.getType() == double.class) {
                hasPrice = true;
            } else if (field.getType() == String.class) {
                String val = (String) field.get(obj);
                if (!TextUtils.isEmpty(val) && TextUtils.equals(val, currencyName)) {
                    hasName = true;
                }
            }
            if (hasPrice && hasName) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies instead of changing its inputs, so each entry of candidatePaths stays intact if the
     * same candidate path is built into several results.
     */
    private static List<PriceResult.FieldStep> buildPath(Field field, int level, List<PriceResult.FieldStep> currentPath, List<PriceResult.FieldStep> candidatePath) {
        List<PriceResult.FieldStep> nextPath = new ArrayList<>(currentPath);
        nextPath.add(new PriceResult.FieldStep(field.getName(), null, level));
        nextPath.addAll(candidatePath);
        return nextPath;
    }

    /**
     * Walks depth-first and records candidates in outputFields, with their paths in
     * outputFieldsPath at the same index. A candidate is a value whose class is Comparable and
     * starts with com.bytedance.msdk. The identity-based visited map stops cycles and enters each
     * object at most once per walk. A candidate is recorded before that check, though, so one
     * object reached by two paths is recorded twice.
     */
    private void collectCandidates(
            Object obj,
            IdentityHashMap<Object, Boolean> visited,
            ArrayList<Object> outputFields,
            ArrayList<List<PriceResult.FieldStep>> outputFieldsPath,
            List<PriceResult.FieldStep> currentPath
    ) {
        if (obj == null || visited.containsKey(obj)) {
            return;
        }
        visited.put(obj, true);
        try {
            List<FieldRef> fields = listFields(obj);
            for (FieldRef fieldRef : fields) {
                Field field = FieldRef.getField(fieldRef);
                int level = FieldRef.getDepth(fieldRef);
                field.setAccessible(true);

                try {
                    Object val = field.get(obj);

                    // nextPath is a copy of the path to obj, so the branches below can extend it
                    // without touching currentPath.
                    List<PriceResult.FieldStep> nextPath = new ArrayList<>(currentPath);
                    if (val instanceof Comparable && val.getClass().getName().startsWith("com.bytedance.msdk")) {
                        outputFields.add(val);
                        List<PriceResult.FieldStep> nextPathVal = new ArrayList<>(nextPath);
                        nextPathVal.add(new PriceResult.FieldStep(field.getName(), null, level));
                        outputFieldsPath.add(nextPathVal);
                    }

                    if (val instanceof List) {
                        List<?> valList = (List<?>) val;
                        // The loop works on a snapshot of the list, and the index stored in each
                        // step is the item's position in that snapshot. readPrice later uses the
                        // same index on the live list.
                        List<?> listCopy = new ArrayList<>(valList);
                        for (int i = 0; i < listCopy.size(); i++) {
                            Object item = listCopy.get(i);
                            // The item's path, shared by the candidate and the walk: both only copy it.
                            List<PriceResult.FieldStep> nextPathItem = new ArrayList<>(nextPath);
                            nextPathItem.add(new PriceResult.FieldStep(field.getName(), i, level));
                            if (item instanceof Comparable && item.getClass().getName().startsWith("com.bytedance.msdk")) {
                                outputFields.add(item);
                                outputFieldsPath.add(nextPathItem);
                            }
                            // List items are walked whatever their class, whereas plain field
                            // values are walked only when their class is in a com.bytedance
                            // package.
                            collectCandidates(item, visited, outputFields, outputFieldsPath, nextPathItem);
                        }
                    }

                    // This prefix check is wider than the candidate prefix, so the walk can pass
                    // through SDK objects that are not candidates themselves to reach candidates
                    // deeper down.
                    if (val != null && !TextUtils.isEmpty(val.getClass().getName()) && val.getClass().getName().startsWith("com.bytedance") && !visited.containsKey(val)) {

                        List<PriceResult.FieldStep> nextPathField = new ArrayList<>(nextPath);
                        nextPathField.add(new PriceResult.FieldStep(field.getName(), null, level));
                        collectCandidates(val, visited, outputFields, outputFieldsPath, nextPathField);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses a strict greater-than, so on a tie the earlier field in listFields order wins, which
     * means the runtime class before its superclasses. For example, x=2.5 at level 0 and y=4.0 at
     * level 1 return 4.0 and record the path plus the step y with level 1. Nothing is recorded
     * unless some double is above 0.
     */
    private static double pickMaxPrice(List<FieldRef> fields, Object obj, PriceResult result, List<PriceResult.FieldStep> fieldPath) {
        double maxPrice = 0.0;
        Field maxField = null;
        int maxLevel = -1;
        for (FieldRef fieldRef : fields) {
            try {
                Field field = FieldRef.getField(fieldRef);
                field.setAccessible(true);
                if (field.getType() != double.class) {
                    continue;
                }
                double p = field.getDouble(obj);
                if (p > maxPrice) {
                    maxPrice = p;
                    maxField = field;
                    try {
                        maxLevel = FieldRef.getDepth(fieldRef);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (maxPrice > 0 && result != null && maxField != null) {
            List<PriceResult.FieldStep> nextPath = new ArrayList<>(fieldPath);
            nextPath.add(new PriceResult.FieldStep(maxField.getName(), null, maxLevel));
            result.addPath(nextPath, maxPrice);
        }
        return maxPrice;
    }

    /**
     * Lists the declared fields of the runtime class, then of each superclass up to and including
     * Object, so inherited private fields are found too. Static fields are included. Synthetic
     * fields, such as an inner class's reference to its outer instance, are left out.
     */
    private static List<FieldRef> listFields(Object obj) {
        List<FieldRef> list = new ArrayList<>();
        Class<?> clazz = obj.getClass();
        int level = 0;
        while (clazz != null) {
            Field[] declared = clazz.getDeclaredFields();
            for (Field field : declared) {
                if (field.isSynthetic()) {
                    continue;
                }
                list.add(new FieldRef(field, level));
            }
            clazz = clazz.getSuperclass();
            level++;
        }
        return list;
    }
}
