package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16 (language setting): the catalogs in assets/i18n turn the UI's texts into the chosen language. */
@RunWith(RobolectricTestRunner.class)
public class I18nCatalogTest {
    @Test
    public void choosingALanguageChangesTheText() {
        Context c = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(c);
        TextView label = new TextView(c);
        label.setText("Различни стойности");
        root.addView(label);
        I18n.setCode(c, "en");
        I18n.localize(root);
        assertEquals("Mixed values", label.getText().toString());
        assertEquals("Page 2 of 7", I18n.t(c, "Page 2 of 7"));
        I18n.setCode(c, "bg");
        I18n.localize(root);
        assertEquals("Различни стойности", label.getText().toString());
        assertEquals("Страница 2 от 7", I18n.t(c, "Page 2 of 7"));
        assertEquals("Отказ", I18n.t(c, "Cancel"));
        assertEquals(2, I18n.languages(c).size());
    }
}
