package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I18n: templates with {n}, text split by space, lines, separators and labels, and fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class I18nRulesTest {
    @Test
    public void templatesSplitsAndFallbacks() {
        Context c = RuntimeEnvironment.getApplication();
        I18n.setCode(c, "bg");
        assertEquals("Вмъкни блок: A$1\\", I18n.t(c, "Insert block: A$1\\"));
        assertEquals("  Отказ \n", I18n.t(c, "  Cancel \n"));
        assertEquals("Отказ\nno such text\n", I18n.t(c, "Cancel\nno such text\n"));
        assertEquals("Отказ | Слой · Отказ", I18n.t(c, "Cancel | Layer · Cancel"));
        assertEquals("Слой: Walls", I18n.t(c, "Layer: Walls"));
        assertEquals(":Layer", I18n.t(c, ":Layer"));
        assertEquals("no such text", I18n.t(c, "no such text"));
        // format translates the id, then fills {n}; a missing value stays as {n}.
        assertEquals("Страница 3 от {1}", I18n.format(c, "Page {0} of {1}", 3));
        assertEquals("{0}+{0}=x", I18n.format(c, "{0}+{0}={1}", null, "x"));
        I18n.setCode(c, "en");
        assertEquals("Cancel", I18n.t(c, "Cancel"));
        assertEquals("Block", I18n.t(c, "Блок"));
    }
}
