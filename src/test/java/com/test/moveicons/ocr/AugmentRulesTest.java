/*
 * Unit tests for the rules behind augment capture: AugmentRatings.read checks a ratings JSON
 * against season and platform, HostAugments turns the host's several hex payload shapes into
 * matcher entries, AugmentMatcher repairs or refuses OCR lines and picks three from positioned
 * lines, and AugmentSearch ranks by name and alias. Helpers build a ratings document around given
 * rows, and entries with only a name and a key.
 */
package com.test.moveicons.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.test.moveicons.AugmentRatings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AugmentRulesTest {
    private static String ratings(String season, String rows) {
        return "{\"season\":\"" + season + "\",\"gamePlatform\":\"jcc\",\"source\":\"s\",\"version\":\"1\",\"items\":[" + rows + "]}";
    }

    /**
     * The key is padded with spaces, yet it is looked up as "k1", so keys are trimmed on read.
     */
    private static final String ROW = "{\"type\":\"all\",\"key\":\" k1 \",\"name\":\"珠光莲花\",\"tier\":\"S\",\"desc\":\"d\"}";

    private static String notice(String value) {
        return AugmentRatings.read(value, "S15", "jcc").notice;
    }

    private static AugmentMatcher.Entry entry(String name, String key) {
        return new AugmentMatcher.Entry(name, "", "", key);
    }

    private static List<String> names(List<AugmentMatcher.Entry> entries) {
        List<String> names = new ArrayList<>();
        for (AugmentMatcher.Entry entry : entries) names.add(entry == null ? null : entry.name);
        return names;
    }

    @Test public void ratingsKeepOnlyValidGeneralRows() {
        AugmentRatings good = AugmentRatings.read(ratings("S15", ROW), "S15", "jcc");
        assertEquals("", good.notice);
        assertEquals("S", good.byKey.get("k1").tier);
        assertEquals("d", good.byKey.get("k1").description);
        // Blank input, a season mismatch, a conditional row, a duplicate key, an unknown tier such
        // as "A+" and missing items each give their own notice; the last three share the
        // format-error notice.
        assertEquals("暂无评级数据", notice(" "));
        assertEquals("评级数据与当前赛季或游戏不一致", notice(ratings("S14", ROW)));
        AugmentRatings conditional = AugmentRatings.read(ratings("S15", ROW + ",{\"type\":\"when\",\"key\":\"k2\"}"), "S15", "jcc");
        assertEquals("仅展示通用评级，未应用条件评级", conditional.notice);
        // The conditional "when" row is dropped and only the general row is kept.
        assertEquals(1, conditional.byKey.size());
        assertEquals("评级数据格式有误，未应用", notice(ratings("S15", ROW + "," + ROW)));
        assertEquals("评级数据格式有误，未应用", notice(ratings("S15", ROW.replace("\"S\"", "\"A+\""))));
        assertEquals("评级数据格式有误，未应用", notice("{\"season\":\"S15\"}"));
    }

    @Test public void hostAugmentsReadEveryShape() {
        // An explicit null hex gives null rather than falling back to dataObj.hexs; a dataObj that
        // is a string gives null too.
        assertNull(HostAugments.payload(JSONObject.parseObject("{\"hex\":null,\"dataObj\":{\"hexs\":\"x\"}}")));
        assertEquals("x", HostAugments.payload(JSONObject.parseObject("{\"dataObj\":{\"hexs\":\"x\"}}")));
        assertNull(HostAugments.payload(JSONObject.parseObject("{\"dataObj\":\"x\"}")));

        AugmentRatings rated = AugmentRatings.read(ratings("S15",
                ROW.replace("珠光莲花", "莲花") + ",{\"type\":\"all\",\"key\":\"k2\",\"name\":\"B\",\"tier\":\"B\"}"), "S15", "jcc");
        // One payload mixing shapes: an array row of key, name and description, a nested object
        // list, a second k1 that is dropped as a duplicate, a k3 without a name, and a bare number
        // that is ignored.
        List<AugmentMatcher.Entry> entries = HostAugments.read("[[\"k1\",\"珠光莲花\",\"d1\"],[[{\"key\":\"k2\",\"name\":\"冰心\",\"jccname\":\"寒冰之心\","
                + "\"imageUrl\":\"//img/a.png\"}],{\"id\":\"k1\",\"name\":\"重复\"},{\"id\":\"k3\"},7]]", rated, "jcc");
        assertEquals(Arrays.asList("珠光莲花", "寒冰之心"), names(entries));
        assertEquals("S", entries.get(0).tier);
        // The rating's name differs from the host's, so it becomes an alias; for k2 both the host
        // name and the rating name B do, since jccname is used as the name on jcc.
        assertEquals(Arrays.asList("莲花"), entries.get(0).aliases);
        assertEquals("d1", entries.get(0).description);
        // k1 has no image, so its image id is built from the key.
        assertEquals("https://static.tftplay.com/tft/img/hex/k1.png", entries.get(0).imageId);
        assertEquals(Arrays.asList("冰心", "B"), entries.get(1).aliases);
        assertEquals("https://img/a.png", entries.get(1).imageId);
        // On another platform the plain name is used instead of jccname.
        assertEquals("冰心", HostAugments.read("[{\"key\":\"k2\",\"name\":\"冰心\",\"jccname\":\"寒冰\"}]", rated, "lol").get(0).name);
        // Truncated JSON gives an empty list rather than an exception.
        assertTrue(HostAugments.read("[{\"key\":\"k1\",\"name\":\"x\"", rated, "jcc").isEmpty());

        // Absolute URLs are kept, a bare file name gets the hex image prefix, and a relative path
        // or empty string gives "".
        assertEquals("http://a/b", HostAugments.imageUrl("http://a/b"));
        assertEquals("https://static.tftplay.com/tft/img/hex/a.png", HostAugments.imageUrl("a.png"));
        assertEquals("", HostAugments.imageUrl("a/b.png"));
        assertEquals("", HostAugments.imageUrl(""));
    }

    @Test public void matcherRepairsAndRefusesLines() {
        AugmentMatcher matcher = new AugmentMatcher(Arrays.asList(entry("冰霜之心II", "b2"), entry("冰霜之心III", "b3"),
                entry("星界之力", "x1"), entry("星界之光", "x2"), entry("升级咯", "u"), entry("双生", "t1"), entry("双生", "t2")));
        // Each case is the OCR text, the expected entry name or null, and whether the match must
        // be marked approximate.
        String[][] cases = {
                {"冰霜之心丨丨", "冰霜之心II", "true"}, // bar repair
                {"冰霜之必II", "冰霜之心II", "true"}, // one edit
                {"冰霜之心Il", "冰霜之心II", "true"}, // roman numeral read with l
                {"冰霜之心 III", "冰霜之心III", "false"},
                {"冰霜之心I", null, null}, // suffix must agree
                {"冰霜之必必II", null, null}, // two edits
                {"星界之火", null, null}, // ambiguous edit
                {"升级咯", "升级咯", "false"},
                {"升级了", null, null}, // short keys match exactly only
        };
        for (String[] item : cases) {
            AugmentMatcher.Match match = matcher.match(new AugmentMatcher.Line(item[0], .5f, .5f, .04f));
            assertEquals(item[0], item[1], match == null ? null : match.entries.get(0).name);
            if (match != null) assertEquals(item[0], Boolean.valueOf(item[2]), match.approximate);
        }
        // Two entries sharing a name both come back in one match.
        assertEquals(2, matcher.match(new AugmentMatcher.Line("双生", .5f, .5f, .04f)).entries.size());

        List<AugmentMatcher.Line> lines = Arrays.asList(
                new AugmentMatcher.Line("星界之力", .05f, .5f, .04f), // left edge
                new AugmentMatcher.Line("冰霜之心II", .2f, .3f, .04f), // another row
                new AugmentMatcher.Line("冰霜之必II", .5f, .5f, .04f),
                new AugmentMatcher.Line("冰霜之心III", .52f, .52f, .03f),
                new AugmentMatcher.Line("升级咯", .8f, .5f, .04f),
                new AugmentMatcher.Line("星界之光", .8f, .9f, .04f)); // bottom edge
        AugmentMatcher.Match[] three = matcher.findThree(lines);
        List<String> picked = new ArrayList<>();
        for (AugmentMatcher.Match match : three) picked.add(match == null ? null : match.entries.get(0).name);
        // The left-edge, other-row and bottom-edge lines are refused; in the middle slot the exact
        // line wins over the one-edit line beside it.
        assertEquals(Arrays.asList(null, "冰霜之心III", "升级咯"), picked);
        // A lone bottom-edge line fills none of the three slots.
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(matcher.findThree(lines.subList(5, 6))));
    }

    @Test public void searchRanksEqualThenPrefixThenContains() {
        AugmentMatcher.Entry aliased = new AugmentMatcher.Entry("别名", "", "", "a", "", Arrays.asList("泉水"));
        List<AugmentMatcher.Entry> entries = Arrays.asList(entry("大泉水", "1"), entry("泉水之力", "2"), entry("泉水", "3"), entry("无关", "4"), aliased);
        // Spaces in the query are ignored; an exact name beats an exact alias, then prefix, then
        // contains, and the unrelated entry is left out.
        assertEquals(Arrays.asList("泉水", "别名", "泉水之力", "大泉水"), names(AugmentSearch.find(entries, " 泉 水 ")));
        // A null query returns every entry in its original order.
        assertEquals(names(entries), names(AugmentSearch.find(entries, null)));
    }
}
