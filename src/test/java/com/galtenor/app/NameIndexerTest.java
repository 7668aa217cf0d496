/*
 * Checks NameIndexer's pinyin conversion and sort keys, then the order AppComparator gives. A
 * Chinese label maps to its pinyin and keys on its first letter in upper case, a Latin label keys
 * on its own first letter in upper case, and a label starting with a digit keys as "#". When
 * sorted, letters come in alphabetical order and "#" comes last.
 */
package com.galtenor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NameIndexerTest {
    @Test
    public void chineseNamesAreIndexedByPinyin() {
        NameIndexer indexer = NameIndexer.getInstance();
        assertEquals("weixin", indexer.toPinyin("微信"));
        assertEquals("W", indexer.getSortKey("微信"));
        assertEquals("Q", indexer.getSortKey("qq"));
        assertEquals("#", indexer.getSortKey("360"));
    }

    @Test
    public void addListIsSortedByLetterWithHashLast() {
        List<AppItem> items = new ArrayList<>();
        for (String name : Arrays.asList("360", "微信", "Alipay", "QQ")) {
            // The label and the sort letters are what differ between the four items; the other
            // constructor arguments are the same for all of them.
            AppItem item = new AppItem("1", "1.0", "0", name, "pkg." + name, 1, 1, 0, 1);
            item.setSortLetters(NameIndexer.getInstance().getSortKey(name));
            items.add(item);
        }
        Collections.sort(items, new AppComparator());
        List<String> order = new ArrayList<>();
        for (AppItem item : items) {
            order.add(item.getLabel());
        }
        // "W" sorts after "A" and "Q", and "#" comes after every letter.
        assertEquals(Arrays.asList("Alipay", "QQ", "微信", "360"), order);
    }
}
