/*
 * Builds a popup listing a drawing's external references, 100 rows at a time, and returns it. Each
 * extra page is reached through a "Show more" button that replaces itself with the next page. An
 * optional XREF folder button dismisses the popup before running its callback.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** Popup listing the external references of a drawing. */
final class ReferencePanel {
    private static final int PAGE_SIZE = 100;

    static PopupWindow open(View anchor, DrawingData.Reference[] references, Runnable xrefFolder) {
        ViewerMenus.Menu menu = new ViewerMenus.Menu(anchor, "References", -1, null);
        menu.body.setTag("references.content");
        // An empty array shows a single message and no rows.
        if (references.length == 0) {
            menu.body.addView(ViewerMenus.section(menu.c,
                    "No external references in this drawing."));
        } else append(menu, references, 0);
        if (xrefFolder != null) menu.button("XREF folder", () -> {
            menu.popup.dismiss();
            xrefFolder.run();
        });
        return menu.popup;
    }

    private static void append(ViewerMenus.Menu menu, DrawingData.Reference[] references,
                               int start) {
        // For example, 250 references show rows 0–99 with a button, then 100–199 with a button,
        // then 200–249 with no button.
        int end = Math.min(start + PAGE_SIZE, references.length);
        Context c = menu.c;
        int horizontal = ViewerMenus.dp(c, 22), vertical = ViewerMenus.dp(c, 12);
        for (int index = start; index < end; index++) {
            DrawingData.Reference reference = references[index];
            LinearLayout row = ViewerMenus.vertical(c);
            row.setTag("references." + "row." + index);
            row.setPadding(horizontal, vertical, horizontal, vertical);
            text(row, reference.name, 16, true);
            text(row, I18n.t(c, reference.overlay ? "Overlay" : "Attachment") + " · "
                    + I18n.t(c, reference.status), 13, false);
            // Path and parent lines appear only when non-empty. Name and path are selectable so
            // they can be copied.
            if (!reference.path.isEmpty()) text(row, reference.path, 13, true);
            if (!reference.parent.isEmpty()) text(row, I18n.format(c,
                    "Nested under {0}", reference.parent), 13, false);
            menu.body.addView(row);
            ViewerMenus.divider(menu.body);
        }
        if (end < references.length) menu.body.addView(ViewerMenus.button(c,
                I18n.t(c, "Show more"), () -> {
            // This removes the clicked button itself, relying on it still being the body's last
            // child. It must happen before append adds the next page.
            menu.body.removeViewAt(menu.body.getChildCount() - 1);
            append(menu, references, end);
        }));
    }

    private static void text(LinearLayout parent, String value, int size, boolean selectable) {
        Context c = parent.getContext();
        TextView text = ViewerMenus.label(c, value, size);
        // Every text smaller than 16 sp is drawn in the muted secondary colour.
        if (size < 16) text.setTextColor(ViewerMenus.muted(c));
        text.setTextIsSelectable(selectable);
        I18n.keep(text);
        parent.addView(text);
    }
}
