/*
 * Sorts a mixed listing of one folder and four files under each OneDriveSort choice, and feeds
 * OneDriveDates.parse valid and invalid ISO 8601 times. order() sorts with Locale.ROOT and
 * concatenates the item ids, so each assertion reads as the whole resulting order.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

/** OneDriveSort and OneDriveDates: folders first, undated last, strict ISO times. */
public class OneDriveSortDatesTest {
    /**
     * Only the id, name, size, folder flag and modified time vary; the other fields are fixed.
     */
    private static OneDriveClient.Item item(String id, String name, long size, boolean folder, String modified) {
        return new OneDriveClient.Item("me", "d", id, "root", name, "", size, folder, modified);
    }

    private static String order(int choice, List<OneDriveClient.Item> items) {
        StringBuilder out = new StringBuilder();
        for (OneDriveClient.Item i : new OneDriveSort(choice).sorted(items, Locale.ROOT)) out.append(i.id);
        return out.toString();
    }

    @Test
    public void foldersFirstAndUndatedLastInEveryOrder() {
        List<OneDriveClient.Item> items = new ArrayList<>(Arrays.asList(
                item("a", "plan.DWG", 30, false, "2024-01-02T00:00:00Z"),
                item("b", "Plan.dxf", 10, false, null),
                item("c", "zeta", 0, true, "2020-01-01T00:00:00Z"),
                item("d", "README", 20, false, "2023-05-01T00:00:00Z"),
                item("e", "plan.dwg", 30, false, "2024-01-02T00:00:00Z")));
        // Name ties that differ only in case fall to the exact name.
        assertEquals("caebd", order(0, items));
        // Choice 1 runs the names backwards: README, Plan.dxf, then the two dwg names.
        assertEquals("cdbae", order(1, items));
        // Choices 2 and 3 order by date, newest first and then oldest first; undated b stays last
        // in both.
        assertEquals("caedb", order(2, items));
        assertEquals("cdaeb", order(3, items));
        // Choice 4 puts the largest size first, and choice 5 the smallest.
        assertEquals("caedb", order(4, items));
        assertEquals("cbdae", order(5, items));
        assertEquals("caebd", order(6, items));
        assertEquals("cdbae", order(7, items));
        // A choice outside 0 to 7 falls back to 0.
        assertEquals(0, new OneDriveSort(8).choice);
    }

    @Test
    public void isoTimesAreParsedStrictly() {
        // 1704153600000 ms since the epoch is midnight UTC on the given day.
        assertEquals(1704153600000L, OneDriveDates.parse("2024-01-02T00:00:00Z"));
        // The fraction is cut to milliseconds: .1239 gives 123, not 124.
        assertEquals(1704153600123L, OneDriveDates.parse("2024-01-02T00:00:00.1239Z"));
        // The offset is subtracted: 05:30 at +05:30 is 00:00 UTC, the same instant as above.
        assertEquals(1704153600000L, OneDriveDates.parse("2024-01-02T05:30:00+05:30"));
        // These are refused: null, 30 February, hour 24, offset +24:00, a space instead of T, and
        // no zone at all.
        for (String bad : new String[] { null, "2024-02-30T00:00:00Z", "2024-01-02T24:00:00Z",
                "2024-01-02T00:00:00+24:00", "2024-01-02 00:00:00Z", "2024-01-02T00:00:00" })
            assertEquals(bad, OneDriveDates.UNKNOWN, OneDriveDates.parse(bad));
    }
}
