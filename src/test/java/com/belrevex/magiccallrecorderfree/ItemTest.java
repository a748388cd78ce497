/*
 * Checks the order that Collections.sort gives Item objects under each of the five sort types set
 * by Item.SetSortType, ascending and descending. The helper sorted() sets the sort type and sorts
 * in one step. Each call sets the sort before sorting, so no test relies on the sort another call
 * left behind. Files are sized in the cache folder so that the size order has real lengths to
 * compare.
 */
package com.belrevex.magiccallrecorderfree;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    private static final String A = "Incoming call with Zed on 03-02-2026 10-00-AM duration 5 sec.3gp";
    private static final String B = "Outgoing call with Ann on 01-02-2026 10-00-AM duration 1 min 5 secs.mp4";
    private static final String C = "Outgoing call with Max on 02-02-2026 10-00-AM duration 15 sec.amr";

    /**
     * Reports the order as letters, for example "ACB". A name that is not A, B or C shows as
     * itself, so "M" stays "M".
     */
    private static String sorted(int type, boolean ascend, String path, String... names) {
        Context c = RuntimeEnvironment.getApplication();
        List<Item> items = new ArrayList<Item>();
        for (String name : names) items.add(new Item(c, name, ""));
        Item.SetSortType(type, ascend, path);
        Collections.sort(items);
        StringBuilder order = new StringBuilder();
        for (Item item : items) {
            String n = item.getItemName();
            order.append(n.equals(A) ? "A" : n.equals(B) ? "B" : n.equals(C) ? "C" : n);
        }
        return order.toString();
    }

    /**
     * Creates or truncates the file to exactly the given length without writing any content.
     */
    private static void size(File dir, String name, long bytes) throws Exception {
        RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw");
        f.setLength(bytes);
        f.close();
    }

    @Test
    public void fiveSortOrdersInBothDirections() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        size(dir, A, 3000);
        size(dir, B, 2500000);
        size(dir, C, 500000);
        // There is one row per sort type. Column 0 is ascend=true and column 1 is ascend=false.
        // With ascend=true, the comments show newest, longest and largest coming first.
        String[][] expected = {
                {"ACB", "BCA"},   // 0 time stamp: newest first
                {"BCA", "ACB"},   // 1 duration: longest first, minutes after seconds
                {"BCA", "ACB"},   // 2 contact: Ann, Max, Zed
                {"ABC", "CBA"},   // 3 whole name
                {"BCA", "ACB"},   // 4 file size: mb above kb, largest first
        };
        for (int type = 0; type < 5; type++) {
            // The two calls get different input orders, so a passing result cannot just echo the
            // input.
            assertEquals("type " + type, expected[type][0], sorted(type, true, dir.getPath(), C, A, B));
            assertEquals("type " + type, expected[type][1], sorted(type, false, dir.getPath(), A, B, C));
        }
        // A becomes 102400 bytes (100 kb) and C becomes 20480 bytes (20 kb). A must still come
        // first even though "100" sorts before "20" as text.
        size(dir, A, 102400);
        size(dir, C, 20480);
        assertEquals("100 kb before 20 kb", "AC", sorted(4, true, dir.getPath(), C, A));
        // Stamps are dates: 1 Feb is newer than 30 Jan, and 1 PM newer than 11 AM.
        String jan = "x on 30-01-2026 11-00-AM.3gp", am = "x on 01-02-2026 11-00-AM.3gp", pm = "x on 01-02-2026 01-00-PM.3gp";
        // An empty path is enough here, because the stamp is read from the name alone.
        assertEquals(pm + am + jan, sorted(0, true, "", jan, am, pm));
    }

    @Test
    public void aMissingKeyFallsBackToNameOrder() {
        // The bare names "a" and "b" carry no key, so every type falls back to name order.
        // Descending flips it, as with type 1.
        assertEquals("ab", sorted(0, true, "", "b", "a"));
        assertEquals("ba", sorted(1, false, "", "a", "b"));
        assertEquals("ab", sorted(2, true, "", "b", "a"));
        // A name without the key sorts after the names with it.
        assertEquals("ACBM", sorted(0, true, "", "M", C, A, B));
        assertEquals("BCAM", sorted(1, true, "", "M", C, A, B));
        assertEquals("BCAM", sorted(2, true, "", "M", C, A, B));
        // With no folder path, size order falls back to name order in both directions.
        assertEquals("ABC", sorted(4, true, "", C, B, A));
        assertEquals("CBA", sorted(4, false, "", A, B, C));
    }
}
