/*
 * Builds a popup that lists every block definition of a drawing. The list can be filtered by a
 * name substring and by the anonymous flag, and it grows in steps of 100 rows. The Page
 * constructor counts visible and unlocked owners per block, sorts the block indices by name and
 * builds the controls, then renders once. Each search edit or checkbox toggle resets the page
 * limit and renders the rows again. Tapping a row opens a detail sheet, and its insert and select
 * actions dismiss the sheet and the popup before they call the caller's callbacks.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Blockbibliothek: Suche, Filter, Status, Einfügen und Auswahl der Vorkommen
 * eines Blocks in seiner Detailansicht.
 */
final class BlockLibraryMenus {
    /** Flags in the status field (field 2) of a block definition's blockStats. */
    static final int ANONYMOUS = 1, XREF = 2, OVERLAY = 4, UNLOADED = 8;

    /** Kompatibler Einstieg ohne Cursorinsert: zeigt Definitionen, aber keine Insert-Buttons. */
    static PopupWindow open(View anchor, DrawingData data, IntConsumer selectInstances) {
        return open(anchor, data, selectInstances, null);
    }

    /**
     * Passes a null insert callback, so no insert buttons are created. The next overload turns on
     * inserting with editable set to true.
     */
    static PopupWindow open(View anchor, DrawingData data, IntConsumer selectInstances,
                            ViewerMenus.Navigation navigation) {
        return open(anchor, data, selectInstances, navigation, null);
    }

    static PopupWindow open(View anchor, DrawingData data, IntConsumer selectInstances,
                            ViewerMenus.Navigation navigation, IntConsumer insert) {
        return open(anchor, data, selectInstances, navigation, insert, true);
    }

    /**
     * blockStats holds three ints per block: field 0 is shown as element count, field 1 as
     * insertions, field 2 as flags. An index outside the array reads as 0. For example, block 5
     * field 2 is index 17, so with 15 entries it yields no flags and zero counts.
     */
    private static int stat(DrawingData data, int block, int field) {
        int i = block * 3 + field;
        return i >= 0 && i < data.blockStats.length ? data.blockStats[i] : 0;
    }

    /**
     * Integer.MAX_VALUE is shown with a "≥" prefix as a lower bound. Every other value is printed
     * as it is.
     */
    private static String count(int value) {
        return value == Integer.MAX_VALUE ? "≥ " + value : Integer.toString(value);
    }

    static PopupWindow open(View anchor, DrawingData data, IntConsumer selectInstances,
                            ViewerMenus.Navigation navigation, IntConsumer insert, boolean editable) {
        // The constructor builds and fills the whole popup. Only the popup is returned, and the
        // Page stays reachable through the listeners it installed.
        return new Page(anchor, data, selectInstances, navigation, insert, editable).menu.popup;
    }

    private static final class Page {
        private static final int PAGE_SIZE = 100;
        final DrawingData data;
        final IntConsumer selectInstances, insert;
        final ViewerMenus.Menu menu;
        final Context c;
        final SettingsStyle ui;
        final BlockPreviewView.Renderer previews;
        /**
         * Both arrays are indexed by block. visible counts visible owners, and selectable counts
         * the subset of those that are not locked. They are filled once, so later visibility or
         * lock changes are not reflected.
         */
        final int[] visible, selectable;
        final EditText search;
        final CheckBox anonymous;
        final TextView total;
        /**
         * Block indices in display order, sorted once in the constructor and walked by every
         * rebuild.
         */
        final ArrayList<Integer> order = new ArrayList<>();
        final android.widget.LinearLayout rows;
        /**
         * Upper bound on rendered rows. It grows by PAGE_SIZE per "show more" press and returns to
         * PAGE_SIZE whenever the filter changes.
         */
        int pageLimit = PAGE_SIZE;
        final boolean editable;

        Page(View anchor, DrawingData data, IntConsumer selectInstances,
             ViewerMenus.Navigation navigation, IntConsumer insert, boolean editable) {
            this.editable = editable;
            this.data = data;
            this.selectInstances = selectInstances;
            this.insert = insert;
            menu = new ViewerMenus.Menu(anchor, "Blocks", ViewerMenus.BLOCKS, navigation);
            c = menu.c;
            ui = new SettingsStyle(c);
            menu.body.setTag("blocks.content");
            previews = new BlockPreviewView.Renderer(c);
            visible = new int[data.blockNames.length];
            selectable = new int[data.blockNames.length];
            // The loop is bounded by both arrays so a length mismatch cannot overrun. Owner block
            // indices outside the block table, negative ones included, are skipped.
            for (int i = 0; i < data.ownerBlockIndices.length && i < data.objects.length; i++) {
                if (!data.isOwnerVisible(i)) continue;
                int block = data.ownerBlockIndices[i];
                if (block < 0 || block >= visible.length) continue;
                visible[block]++;
                if (!data.isLocked(i)) selectable[block]++;
            }
            for (int i = 0; i < data.blockNames.length; i++) order.add(i);
            // The sort ignores case, and List.sort is stable, so names that differ only in case
            // keep ascending index order.
            order.sort((a, b) -> data.blockNames[a].compareToIgnoreCase(data.blockNames[b]));

            TextView intro = ViewerMenus.label(c, "Дефиниции от текущия чертеж, включително неизползваните блокове.", 14);
            intro.setPadding(dp(22), dp(16), dp(22), dp(12));
            menu.body.addView(intro);
            search = new EditText(c);
            search.setSingleLine();
            search.setTextColor(ViewerMenus.ink(c));
            search.setHintTextColor(ViewerMenus.muted(c));
            search.setHint("Търси блок");
            search.setTextSize(15);
            search.setPadding(dp(14), 0, dp(14), 0);
            search.setBackground(ui.shape(ui.soft, 11, false));
            LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, dp(48));
            searchLp.setMargins(dp(16), 0, dp(16), dp(8));
            menu.body.addView(search, searchLp);
            anonymous = new CheckBox(c);
            anonymous.setText("Покажи анонимните / системните блокове");
            anonymous.setTextSize(14);
            anonymous.setTextColor(ViewerMenus.ink(c));
            anonymous.setButtonTintList(android.content.res.ColorStateList.valueOf(ViewerMenus.accent(c)));
            anonymous.setPadding(dp(18), dp(8), dp(18), dp(8));
            menu.body.addView(anonymous);
            total = ViewerMenus.label(c, "", 12);
            total.setPadding(dp(22), dp(4), dp(22), dp(12));
            total.setTextColor(ViewerMenus.muted(c));
            menu.body.addView(total);
            ViewerMenus.divider(menu.body);
            rows = ViewerMenus.vertical(c);
            menu.body.addView(rows);

            // The listeners are attached only after all views exist, because rebuild reads search,
            // anonymous, total and rows.
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int cc) {}
                public void onTextChanged(CharSequence s, int a, int b, int cc) { pageLimit = PAGE_SIZE; rebuild(); }
                public void afterTextChanged(Editable s) {}
            });
            anonymous.setOnCheckedChangeListener((b, checked) -> { pageLimit = PAGE_SIZE; rebuild(); });
            // Renders the first page, since no listener has fired yet.
            rebuild();
        }

        int dp(int value) { return ViewerMenus.dp(c, value); }

        void rebuild() {
            rows.removeAllViews();
            // Lowercases the query with Locale.ROOT to match the name comparison below. An empty
            // query matches every name, because contains("") is true.
            String query = search.getText().toString().toLowerCase(Locale.ROOT);
            int shown = 0, matching = 0;
            for (int block : order) {
                int flags = stat(data, block, 2);
                String name = data.blockNames[block];
                // Anonymous blocks are dropped before the name test, so they count neither as
                // matching nor as shown unless the box is checked.
                if (!anonymous.isChecked() && (flags & ANONYMOUS) != 0) continue;
                if (!name.toLowerCase(Locale.ROOT).contains(query)) continue;
                matching++;
                // Rows beyond the limit are still counted in matching. With 250 matches and a
                // limit of 100, 100 rows appear with "Покажи още 100". After one press the limit
                // is 200, showing 200 with "Покажи още 50". After a second press all 250 show and
                // the button is gone.
                if (shown >= pageLimit) continue;
                shown++;
                android.widget.LinearLayout row = new android.widget.LinearLayout(c);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(12), dp(10), dp(12));
                row.setBackground(ui.shape(ui.card, 16, true));
                BlockPreviewView preview = new BlockPreviewView(c, data, block, previews);
                android.widget.LinearLayout.LayoutParams previewLp =
                        new android.widget.LinearLayout.LayoutParams(dp(68), dp(64));
                previewLp.rightMargin = dp(14);
                row.addView(preview, previewLp);
                android.widget.LinearLayout text = ViewerMenus.vertical(c);
                TextView title = ViewerMenus.label(c, name, 16);
                title.setTag("cad.source");
                text.addView(title);
                // The in-view count is printed raw, while the two blockStats counts go through
                // count for the MAX_VALUE lower-bound form.
                String subtitle = I18n.format(c, "{0} елемента · {1} вмъквания · {2} в изгледа",
                        count(stat(data, block, 0)), count(stat(data, block, 1)), visible[block]);
                if ((flags & XREF) != 0) subtitle = "XREF · " + subtitle;
                if ((flags & UNLOADED) != 0) subtitle += I18n.t(c, " · незареден");
                TextView details = ViewerMenus.label(c, subtitle, 12);
                details.setTextColor(ViewerMenus.muted(c));
                text.addView(details);
                row.addView(text, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
                // Without an insert callback the row has no insert button, leaving only the
                // preview, the text and the chevron.
                if (insert != null) {
                    row.addView(insertButton(block, () -> menu.popup.dismiss()),
                            new android.widget.LinearLayout.LayoutParams(dp(72), dp(48)));
                }
                row.addView(ViewerMenus.label(c, "›", 24),
                        new android.widget.LinearLayout.LayoutParams(dp(28), -2));
                row.setContentDescription("Блок " + name);
                // The captured block index ties each row to its own detail sheet.
                row.setOnClickListener(v -> details(block));
                android.widget.LinearLayout.LayoutParams lp =
                        new android.widget.LinearLayout.LayoutParams(-1, -2);
                lp.setMargins(dp(16), dp(4), dp(16), dp(8));
                rows.addView(row, lp);
                ButtonFeedback.apply(row);
            }
            total.setText("Показани " + shown + " от " + matching
                    + " по филтъра · Общо " + data.blockNames.length);
            if (shown < matching) {
                Button more = ViewerMenus.button(c,
                        "Покажи още " + Math.min(PAGE_SIZE, matching - shown), () -> {
                            pageLimit += PAGE_SIZE;
                            rebuild();
                        });
                more.setContentDescription("Зареди още блокове");
                rows.addView(more, new android.widget.LinearLayout.LayoutParams(-1, dp(56)));
            }
            // Separates a drawing with no block definitions from a filter that excludes
            // everything. Both cases can follow a zero-match summary line.
            if (shown == 0) {
                TextView empty = ViewerMenus.label(c, data.blockNames.length == 0
                        ? "Чертежът няма блокови дефиниции за показване."
                        : "Няма блокове по този филтър.", 16);
                empty.setPadding(dp(22), dp(24), dp(22), dp(24));
                rows.addView(empty);
            }
            // Runs over the whole menu root after every rebuild so the freshly created rows are
            // included.
            I18n.localize(menu.root);
        }

        /**
         * The click first runs closeParent and then passes the block index to insert. The button
         * is enabled only when editing is allowed and the block is neither XREF nor UNLOADED.
         */
        Button insertButton(int block, Runnable closeParent) {
            Button place = ui.action("Insert", "block.insert." + block, false, () -> {
                closeParent.run();
                insert.accept(block);
            });
            place.setTag("block.insert." + block);
            place.setContentDescription(I18n.format(c, "Insert block: {0}", data.blockNames[block]));
            int flags = stat(data, block, 2);
            ViewerMenus.actionEnabled(place, editable && (flags & (XREF | UNLOADED)) == 0);
            return place;
        }

        void details(int block) {
            ViewerMenus.Sheet sheet = new ViewerMenus.Sheet(c, data.blockNames[block], true);
            int flags = stat(data, block, 2);
            // XREF takes precedence over ANONYMOUS, and OVERLAY and UNLOADED are appended. Flags 6
            // (XREF|OVERLAY) give "XREF · Overlay", and flags 9 (ANONYMOUS|UNLOADED) give
            // "Анонимен / системен блок · незареден".
            String type = (flags & XREF) != 0 ? "XREF"
                    : (flags & ANONYMOUS) != 0 ? "Анонимен / системен блок" : "Блок";
            if ((flags & OVERLAY) != 0) type += " · Overlay";
            if ((flags & UNLOADED) != 0) type += " · незареден";
            BlockPreviewView preview = new BlockPreviewView(c, data, block, previews);
            LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(-1, dp(156));
            previewLp.setMargins(dp(22), dp(12), dp(22), dp(12));
            sheet.body.addView(preview, previewLp);
            // A block beyond blockPreviewFlags defaults to 4, which selects the no-geometry
            // message. Any of the low three bits adds the preview row. Bit 4 picks the no-geometry
            // text, and bits 1 or 2 alone pick the simplified-preview text.
            int previewFlags = block < data.blockPreviewFlags.length ? data.blockPreviewFlags[block] : 4;
            if ((previewFlags & 7) != 0) {
                sheet.body.addView(ViewerMenus.property(c, "Преглед",
                        I18n.t(c, (previewFlags & 4) != 0
                                ? "Няма геометрия за преглед."
                                : "Опростен преглед")));
            }
            sheet.body.addView(ViewerMenus.property(c, "Тип", I18n.t(c, type)));
            sheet.body.addView(ViewerMenus.property(c, "Елементи в дефиницията",
                    count(stat(data, block, 0))));
            sheet.body.addView(ViewerMenus.property(c, "Вмъквания / масиви във файла",
                    count(stat(data, block, 1))));
            sheet.body.addView(ViewerMenus.property(c, "Обекти в текущия изглед",
                    Integer.toString(visible[block])));
            sheet.body.addView(ViewerMenus.property(c, "Незаключени за избор",
                    Integer.toString(selectable[block])));
            ViewerMenus.divider(sheet.body);
            if (insert != null) {
                // Inserting from the sheet closes both the sheet and the popup underneath before
                // insert runs.
                sheet.body.addView(insertButton(block, () -> {
                    sheet.dialog.dismiss();
                    menu.popup.dismiss();
                }), new LinearLayout.LayoutParams(-1, dp(56)));
            }
            // The sheet and popup are dismissed before selectInstances runs. The button stays
            // disabled when no visible instance of the block is unlocked.
            Button select = ViewerMenus.button(c, "Избери вмъкванията в изгледа", () -> {
                sheet.dialog.dismiss();
                menu.popup.dismiss();
                selectInstances.accept(block);
            });
            select.setEnabled(selectable[block] > 0);
            sheet.body.addView(select, new LinearLayout.LayoutParams(-1, dp(56)));
            // When nothing is selectable, the hint says why. Visible instances mean they are all
            // locked. Otherwise there are none visible in this space.
            if (selectable[block] == 0) {
                TextView hint = ViewerMenus.label(c,
                        visible[block] > 0
                                ? "Вмъкванията са заключени в текущия изглед."
                                : "Няма видими директни вмъквания в това пространство. Дефиницията остава в библиотеката.",
                        14);
                hint.setPadding(dp(22), dp(16), dp(22), dp(16));
                sheet.body.addView(hint);
            }
            // The sheet appears only after every property, action and hint has been added to its
            // body.
            sheet.show();
        }
    }
}
