package bg.zaldalix.viewer;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PropertyEditorDialog {
    static boolean same(Object left, Object right) {
        return left instanceof Number && right instanceof Number
                ? Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue()) == 0
                : Objects.equals(left, right);
    }

    static void open(Context c, JSONObject field, DrawingFormat fmt, Consumer<JSONObject> apply) {
        open(c, field, fmt, null, apply);
    }

    static void open(Context c, JSONObject field, DrawingFormat fmt, DrawingData drawing, Consumer<JSONObject> apply) {
        String name = field.optString("name"), kind = field.optString("kind");
        if (name.equals("Layer") && kind.equals("enum")) {
            new PropertyLayerPicker(c, field, drawing, apply);
            return;
        }
        if (kind.equals("enum") || kind.equals("bool")) {
            new PropertyChoicePicker(c, field, apply);
            return;
        }
        if (kind.equals("color")) {
            colorPalette(c, field, fmt, apply);
            return;
        }
        input(c, field, fmt, apply);
    }

    private static android.graphics.drawable.GradientDrawable swatch(SettingsStyle ui, int rgb) {
        android.graphics.drawable.GradientDrawable value = new android.graphics.drawable.GradientDrawable();
        value.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        value.setColor(rgb | 0xFF000000);
        value.setStroke(ui.dp(1), ui.palette.line);
        return value;
    }

    private static void colorPalette(Context c, JSONObject field, DrawingFormat fmt, Consumer<JSONObject> apply) {
        StudioSheet sheet = new StudioSheet(c, "Color", "property.color.palette", true);
        SettingsStyle ui = sheet.ui;
        boolean wide = c.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        String value = field.optBoolean("mixed") ? "" : field.optString("value");
        LinearLayout root = ui.vertical();
        root.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(8));
        sheet.scroll().addView(root);

        LinearLayout mode = new LinearLayout(c);
        mode.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(mode);
        for (String name : new String[] {"ByLayer", "ByBlock"}) {
            Button byMode = ui.action(name, "property.color." + name, false, () -> {
                sheet.dialog.dismiss();
                if (field.optBoolean("mixed") || !name.equals(value)) send(field, name, apply);
            });
            byMode.setSelected(name.equals(value));
            byMode.setBackground(ui.shape(name.equals(value) ? ui.palette.pale : ui.card, 11, !name.equals(value)));
            LinearLayout.LayoutParams choice = new LinearLayout.LayoutParams(0, -2, 1);
            choice.setMargins(0, ui.dp(4), ui.dp(8), ui.dp(4));
            mode.addView(byMode, choice);
        }

        LinearLayout trueColor = ui.row();
        trueColor.setMinimumHeight(ui.dp(56));
        trueColor.setTag("property.color.custom");
        trueColor.setPadding(ui.dp(12), ui.dp(6), ui.dp(10), ui.dp(6));
        trueColor.setBackground(ui.shape(ui.card, 11, true));
        ImageView customSwatch = new ImageView(c);
        customSwatch.setImageDrawable(value.matches("#[0-9a-fA-F]{6}") ? swatch(ui, Integer.parseInt(value.substring(1), 16)) : new UiIcon("color", ui.palette.muted));
        LinearLayout.LayoutParams sw = new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26));
        sw.setMarginEnd(ui.dp(12));
        trueColor.addView(customSwatch, sw);
        TextView text = ui.text(wide && value.startsWith("#") ? value : "True color (#RRGGBB)", wide ? 13 : 15, false);
        if (value.startsWith("#") && wide) I18n.keep(text);
        text.setMaxLines(3);
        trueColor.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (!wide && value.startsWith("#")) trueColor.addView(ui.literal(value, 14, true));
        ui.arrow(trueColor);
        ui.clickable(trueColor, () -> { sheet.dialog.dismiss(); input(c, field, fmt, apply); });
        if (wide) mode.addView(trueColor, new LinearLayout.LayoutParams(0, -2, 1.5f));
        else ui.add(root, trueColor, 8);

        if (!wide) ui.heading(root, "Index colors", "color");
        int columns = Math.max(3, Math.min(8, c.getResources().getConfiguration().screenWidthDp / 100));
        for (int first = 1; first <= 255; first += columns) {
            LinearLayout line = new LinearLayout(c);
            for (int column = 0; column < columns; column++) {
                int i = first + column;
                if (i > 255) {
                    View spacer = new View(c);
                    line.addView(spacer, new LinearLayout.LayoutParams(0, ui.dp(82), 1));
                    continue;
                }
                String candidate = "ACI " + i;
                boolean current = candidate.equals(value);
                LinearLayout cell = ui.vertical();
                cell.setTag("color.aci." + i);
                cell.setSelected(current);
                cell.setGravity(Gravity.CENTER);
                cell.setBackground(ui.shape(current ? ui.palette.pale : ui.card, 11, current));
                ImageView chip = new ImageView(c);
                chip.setImageDrawable(swatch(ui, CadText.aci(i)));
                cell.addView(chip, new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
                TextView name = ui.text(LayerEditor.colorName(-i - 1), 12, false);
                name.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-1, ui.dp(28));
                gap.topMargin = ui.dp(5);
                cell.addView(name, gap);
                cell.setContentDescription(I18n.format(c, "Цвят {0}", name.getText()));
                ui.clickable(cell, () -> {
                    sheet.dialog.dismiss();
                    if (field.optBoolean("mixed") || !candidate.equals(value)) send(field, candidate, apply);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dp(82), 1);
                params.setMargins(ui.dp(2), ui.dp(3), ui.dp(2), ui.dp(3));
                line.addView(cell, params);
            }
            root.addView(line);
        }
        sheet.actions("property.cancel", null, null);
        sheet.show();
    }

    private static void input(Context c, JSONObject field, DrawingFormat fmt, Consumer<JSONObject> apply) {
        String name = field.optString("name"), kind = field.optString("kind");
        boolean text = kind.equals("text") || kind.equals("multiline"), mixed = field.optBoolean("mixed") || field.isNull("value");
        StudioSheet sheet = new StudioSheet(c, name, "property.editor", false);
        SettingsStyle ui = sheet.ui;
        LinearLayout root = ui.vertical();
        root.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(8));
        sheet.scroll().addView(root);

        LinearLayout group = ui.card("property.input.card");
        group.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        group.addView(ui.text(name, 12, true));
        EditText editor = new EditText(c);
        editor.setTag("property.input");
        editor.setTextColor(ui.palette.ink);
        editor.setHintTextColor(ui.palette.muted);
        editor.setTextSize(17);
        editor.setSingleLine(!kind.equals("multiline"));
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setPadding(ui.dp(10), ui.dp(12), ui.dp(10), ui.dp(12));
        editor.setBackground(ui.shape(ui.soft, 9, false));
        editor.setInputType(text ? InputType.TYPE_CLASS_TEXT | (kind.equals("multiline") ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0) : (kind.equals("number") || kind.equals("integer") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT));
        if (kind.equals("multiline")) {
            editor.setMinLines(4);
            editor.setMaxLines(10);
        } else editor.setMinimumHeight(ui.dp(52));
        String initial = mixed ? "" : (text ? field.optString("value") : PropertyValues.display(field, fmt));
        if (kind.equals("color") && !initial.startsWith("#")) initial = "";
        editor.setText(initial);
        if (mixed) editor.setHint(I18n.t(c, "Различни стойности"));
        I18n.keep(editor);
        ui.add(group, editor, 8);
        root.addView(group);
        if (kind.equals("transparency")) ui.add(root, ui.text("ByLayer, ByBlock or 0–90", 13, true), 10);

        final String initialText = initial;
        sheet.actions("property.cancel", "property.apply", () -> {
            String entered = editor.getText().toString();
            Object canonical = entered;
            if (!mixed && entered.equals(initialText)) { sheet.dialog.dismiss(); return; }
            try {
                if (text) {
                    if (entered.length() > field.optInt("maxLength", 262_144) || entered.indexOf('\u0000') >= 0)
                        throw new IllegalArgumentException();
                } else if (kind.equals("color")) {
                    if (!entered.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException();
                    canonical = entered.toUpperCase(Locale.ROOT);
                } else if (kind.equals("transparency") && (entered.trim().equalsIgnoreCase("ByLayer") || entered.trim().equalsIgnoreCase("ByBlock"))) {
                    canonical = entered.trim().equalsIgnoreCase("ByLayer") ? "ByLayer" : "ByBlock";
                } else {
                    double number = PropertyValues.numeric(entered, kind, fmt);
                    if (kind.equals("integer") && number != Math.rint(number)) throw new IllegalArgumentException();
                    if (number < field.optDouble("min", -1e18) || number > field.optDouble("max", 1e18)
                            || (kind.equals("transparency") && (number < 0 || number > 90)))
                        throw new IllegalArgumentException();
                    canonical = number;
                }
                send(field, canonical, apply); sheet.dialog.dismiss();
            } catch (IllegalArgumentException reject) {
                editor.setError(I18n.t(c, "Enter a valid value within the permitted range."));
            }
        });
        sheet.show();
        editor.requestFocus();
        editor.selectAll();
        sheet.dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    static void send(JSONObject field, Object value, Consumer<JSONObject> apply) {
        try {
            JSONObject edit = new JSONObject().put("name", field.getString("name")).put("value", value);
            if (field.has("vertex")) edit.put("vertex", field.getInt("vertex"));
            apply.accept(new JSONObject().put("version", 1).put("fields", new JSONArray().put(edit)));
        } catch (JSONException impossible) {
            throw new IllegalArgumentException("Invalid property edit", impossible);
        }
    }
}
