/*
 * Opens PropertyEditorDialog inside a plain Robolectric activity, each time on a one-field JSON
 * description, and finds a sheet by its view tag. It then acts on that sheet and checks two
 * things: the JSON edit handed to the callback, and that the dialog has closed.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Editing properties: the colour palette and text editor sheets of PropertyEditorDialog. */
@RunWith(RobolectricTestRunner.class)
public class PropertySheetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Receives the edit the dialog reports on completion; it stays null until a sheet applies a
     * value, so an unsent edit would show up as a NullPointerException in value.
     */
    private final AtomicReference<JSONObject> edit = new AtomicReference<>();

    private View open(String field, String tag) throws Exception {
        PropertyEditorDialog.open(activity, new JSONObject(field), null, edit::set);
        // Idling the main looper first lets any work queued by open run before the latest dialog
        // and its views are looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, root);
        return root;
    }

    /**
     * The edit is expected to carry a fields array whose first entry holds the new value,
     * mirroring the single field passed to open.
     */
    private static Object value(JSONObject edit) throws Exception {
        return edit.getJSONArray("fields").getJSONObject(0).get("value");
    }

    @Test
    public void colourPaletteSendsTheChosenIndex() throws Exception {
        View palette = open("{\"name\":\"Color\",\"kind\":\"color\",\"value\":\"ByLayer\"}",
                "property.color.palette");
        // Tag color.aci.3 names the swatch for palette index 3; the value sent is the string "ACI
        // 3", not the number.
        palette.findViewWithTag("color.aci.3").performClick();
        assertEquals("ACI 3", value(edit.get()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void textEditorApplyHandsTheValueOn() throws Exception {
        View editor = open("{\"name\":\"Contents\",\"kind\":\"text\",\"value\":\"old\"}",
                "property.editor");
        ((EditText) editor.findViewWithTag("property.input")).setText("new text");
        editor.findViewWithTag("property.apply").performClick();
        assertEquals("new text", value(edit.get()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
