package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.Test;

/** BlockInsertScale: the most used INSERT scale, mirrored ones counted alike, else the unit scale. */
public class BlockInsertScaleTest {
    private static String insert(String x, String y, String z) {
        return "INSERT\nScale X: " + x + "\nScale Y: " + y + "\nScale Z: " + z;
    }

    @Test
    public void mostCommonScaleOrUnitFallback() throws IOException {
        DrawingData d = DrawingEditsRulesTest.data(
                insert("2", "-2", "2"), insert("2", "2", "2"), insert("1", "1", "1"), insert("1", "1", "1"),
                insert("1", "1", "1"), insert("0", "1", "1"), insert("x", "1", "1"), insert("3", "3", "3"));
        d.blockIds = new String[] { "B1", "B2" };
        d.ownerBlockIndices = new int[] { 0, 0, 0, 0, 0, 0, 0, 1 };
        d.deletedOwners.set(3);
        d.units = DrawingUnits.parse("{\"version\":1,\"insUnits\":4}");
        // 2,2,2 is used twice (one mirrored), 1,1,1 twice once the deleted insert is left out: the first wins.
        assertArrayEquals(new double[] { 2, 2, 2 }, BlockInsertScale.choose(d, "B1", 1), 0);
        d.deletedOwners.clear(3);
        assertArrayEquals(new double[] { 1, 1, 1 }, BlockInsertScale.choose(d, "B1", 1), 0);
        assertArrayEquals(new double[] { 3, 3, 3 }, BlockInsertScale.choose(d, "B2", 1), 0);
        // Unknown block or another space: inches into millimetres.
        assertArrayEquals(new double[] { 25.4, 25.4, 25.4 }, BlockInsertScale.choose(d, "B9", 1), 1e-12);
        d.activeSpace = "1";
        assertArrayEquals(new double[] { 25.4, 25.4, 25.4 }, BlockInsertScale.choose(d, "B2", 1), 1e-12);
    }
}
