package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** The assets the jobs read: the i18n catalogs (the language) and the fonts the drawing text is drawn with. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndFontsTest extends JobRun {
    @Test
    public void choosingALanguageInSettingsChangesTheText() {
        host = Host.start((String) null);
        String bulgarian = act("tap Application settings", "tap English", "tap Български");
        assertTrue(bulgarian.contains("Нов файл | Отвори от"));
        assertFalse(bulgarian.contains("New file"));
        assertTrue(act("tap Настройки на приложението", "tap Български", "tap English").contains("New file | Open from"));
    }

    /** A Standard style on txt and an Arial style on arial.ttf: the text is drawn with the bundled replacements. */
    @Test
    public void drawingTextFontsLoadFromTheAssets() throws Exception {
        open(Files.createTempDirectory("fonts").toFile(), String.join("\n",
                "0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "STYLE", "70", "2",
                "0", "STYLE", "5", "11", "2", "Standard", "70", "0", "40", "0", "41", "1", "3", "txt",
                "0", "STYLE", "5", "12", "2", "Arial", "70", "0", "40", "0", "41", "1", "3", "arial.ttf",
                "0", "ENDTAB", "0", "ENDSEC", "0", "SECTION", "2", "ENTITIES",
                "0", "TEXT", "5", "20", "8", "0", "10", "0", "20", "0", "30", "0", "40", "5", "1", "Standard", "7", "Standard",
                "0", "TEXT", "5", "21", "8", "0", "10", "0", "20", "10", "30", "0", "40", "5", "1", "Arial", "7", "Arial",
                "0", "ENDSEC", "0", "EOF", ""));
        // Fonts not supplied beside the drawing are listed with their replacements (DrawingFonts).
        assertTrue(act("wait 300").contains("txt → DejaVuSansMono, arial.ttf → Arimo"));
        for (String font : data().fonts) {
            String path = CadFontSpec.fromDrawing(font, 0).assetPath();
            assertTrue(path, Typeface.createFromAsset(host.activity().getAssets(), path) != null);
        }
        assertEquals(2, data().fonts.length);
    }
}
