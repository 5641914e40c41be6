/*
 * Shows a popup page listing the properties of the selected drawing objects in collapsible
 * sections, and can edit them when a CadProperties.Editor is given. render rebuilds the whole body
 * each time. It counts the object types, applies the type filter and parses the formatted summary
 * into a key/value map. It then moves keys into the General, Text, Attributes, Geometry and Misc
 * sections and merges in the editable field descriptions that editor.describe returns
 * asynchronously. Tapping an editable value opens a dialog and then calls editor.apply.
 * requestGeneration makes callbacks that arrive after a newer request or after dismissal do
 * nothing.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PropertiesPage {
  final CadProperties.Editor editor;
  final ViewerMenus.Menu menu;
  final DrawingData data;
  final DrawingFormat format;
  /**
   * A private copy of the caller's selection. A successful edit replaces its contents with the
   * changed objects.
   */
  final BitSet selected;
  final String info, space;
  /**
   * Editable field descriptions from the last accepted describe response, keyed by field name.
   * They are cleared whenever the schema string changes, so fields from another selection are
   * never shown.
   */
  final LinkedHashMap<String, JSONObject> editable = new LinkedHashMap<>();
  /**
   * Zero-based vertex of a single selected polyline whose coordinates are shown. It is reset when
   * the filter changes and clamped in vertices.
   */
  int vertexIndex;
  /**
   * schemaKey is the schema string for which describe was last requested; null forces a new
   * request on the next render. editError holds the message shown in the status line.
   */
  String schemaKey, currentFilter, editError;
  /**
   * True from dialog submission until apply answers. While true, edit buttons are disabled, no
   * describe is issued and edit ignores taps.
   */
  boolean applying;
  /**
   * Counter captured by each describe callback. Bumping it makes every earlier callback return
   * without effect.
   */
  int requestGeneration;

  private PropertiesPage(
      View parent,
      String info,
      DrawingData data,
      ViewerMenus.Navigation navigation,
      BitSet selected,
      DrawingFormat format,
      CadProperties.Editor editor) {
    this.editor = editor;
    menu = new ViewerMenus.Menu(parent, "Properties", ViewerMenus.PROPERTIES, navigation);
    menu.body.setTag("properties.content");
    this.data = data;
    this.format = format;
    // Cloned so the caller's BitSet and this page's selection can change independently.
    this.selected = (BitSet) selected.clone();
    this.info = info;

    Context context = menu.c;
    // Defaults to the model space label. It is replaced by the active space's name found at the
    // same index in spaceNames, except id "0", which keeps the model space label.
    var layoutName = I18n.t(context, "Моделно пространство");
    if (data != null)
      for (var i = 0; i < data.spaceIds.length; i++)
        if (data.spaceIds[i].equals(data.activeSpace)) {
          layoutName =
              "0".equals(data.activeSpace)
                  ? I18n.t(context, "Моделно пространство")
                  : data.spaceNames[i];
        }
    space = layoutName;

    // Dismissing also cancels any pending editor work, so the page never re-renders while hidden.
    menu.popup.setOnDismissListener(
        () -> {
          // Invalidate pending asynchronous callbacks once the page is dismissed.
          requestGeneration++;
          if (editor != null) editor.cancel();
        });
    // The first render uses no type filter, so all selected types are included.
    render(null);
  }

  static PopupWindow open(
      View parent,
      String info,
      DrawingData data,
      ViewerMenus.Navigation nav,
      BitSet selected,
      DrawingFormat f) {
    // Without an editor the page is read-only: no status line, no describe request and no editable
    // rows.
    return new PropertiesPage(parent, info, data, nav, selected, f, null).menu.popup;
  }

  static PopupWindow open(
      View parent,
      String info,
      DrawingData data,
      ViewerMenus.Navigation nav,
      BitSet selected,
      DrawingFormat f,
      CadProperties.Editor editor) {
    return new PropertiesPage(parent, info, data, nav, selected, f, editor).menu.popup;
  }

  /**
   * Rebuilds every view from scratch; filter null means all types. Callbacks and choice pickers
   * call this again, so it must stay safe to re-run.
   */
  void render(String filter) {
    // A different filter selects different objects, so the vertex, pending schema and old error no
    // longer apply.
    if (!Objects.equals(currentFilter, filter)) {
      vertexIndex = 0;
      schemaKey = null;
      editError = null;
    }
    currentFilter = filter;
    Context c = menu.c;
    menu.body.removeAllViews();
    var typeSelection = new BitSet();
    var allTypeCounts = new TreeMap<String, Integer>();
    if (data != null)
      for (var i = selected.nextSetBit(0); i >= 0; i = selected.nextSetBit(i + 1)) {
        // Selected indexes beyond data.objects are ignored rather than failing.
        if (i < data.objects.length) {
          var type = type(data.objects[i]);
          allTypeCounts.put(type, allTypeCounts.getOrDefault(type, 0) + 1);
          if (filter == null || type.equals(filter)) typeSelection.set(i);
        }
      }
    // Identifies what describe must cover. For example, objects 3 and 7, vertex 0 and revision 5
    // give "{3, 7}:0:5". A new edit revision therefore forces a fresh request even for the same
    // selection.
    var schema = typeSelection + ":" + vertexIndex + ":" + (data == null ? 0L : data.editRevision);
    if (!schema.equals(schemaKey)) editable.clear();

    // With nothing selected or no data, the info text given to open is shown instead of a summary
    // of the filtered objects.
    var text =
        selected.isEmpty() || data == null
            ? info
            : format.properties(SelectionSet.summary(data, typeSelection));
    var values = SelectionSet.properties(text);
    var summary = card();
    summary.setTag("properties.summary");
    var title = new LinearLayout(c);
    title.setGravity(Gravity.CENTER_VERTICAL);
    var badge = new ImageView(c);
    badge.setImageDrawable(new UiIcon("properties", ViewerMenus.accent(c)));
    title.addView(badge, new LinearLayout.LayoutParams(dp(32), dp(32)));
    var typeName = values.getOrDefault("Тип", values.getOrDefault("Типове", "Properties"));
    var typeTitle = ViewerMenus.label(c, text.isEmpty() ? "No selection" : typeName, 21);
    typeTitle.setTypeface(null, Typeface.BOLD);
    typeTitle.setPadding(dp(12), 0, 0, 0);
    typeTitle.setTag("properties.object.type");
    title.addView(typeTitle, new LinearLayout.LayoutParams(0, -2, 1));
    summary.addView(title);
    var spaceLabel = I18n.keep(ViewerMenus.label(c, space, 13));
    spaceLabel.setTextColor(ViewerMenus.muted(c));
    spaceLabel.setPadding(0, dp(10), 0, dp(4));
    summary.addView(spaceLabel);
    // The count shows only the objects that pass the filter, and only when more than one object is
    // selected.
    if (selected.cardinality() > 1)
      summary.addView(
          ViewerMenus.label(
              c, I18n.format(c, "Selected objects: {0}", typeSelection.cardinality()), 14));
    // A filter chooser appears only when the selection mixes types. Index 0 stands for null,
    // meaning all types. For example, two ARC and three LINE objects give "All types (5)", "ARC
    // (2)", "LINE (3)", and choosing index 2 re-renders with "LINE". A filter not in the list
    // falls back to index 0 through Math.max.
    if (allTypeCounts.size() > 1) {
      var filterValues = new ArrayList<String>();
      filterValues.add(null);
      filterValues.addAll(allTypeCounts.keySet());
      var filterLabels = new ArrayList<String>();
      filterLabels.add(I18n.format(c, "All types ({0})", selected.cardinality()));
      for (var type : allTypeCounts.keySet())
        filterLabels.add(type + " (" + allTypeCounts.get(type) + ")");
      summary.addView(
          choices(
              "Object types",
              filterLabels.toArray(new String[0]),
              Math.max(0, filterValues.indexOf(filter)),
              "properties.type.filter",
              index -> render(filterValues.get(index))),
          new LinearLayout.LayoutParams(-1, -2));
    }
    // An empty summary stops after the hint, before any sections or editor request.
    if (text.isEmpty()) {
      summary.addView(
          ViewerMenus.label(
              c, "Докосни елемент от чертежа, за да видиш неговите свойства.", 16));
      I18n.localize(menu.body);
      return;
    }

    // Header entries already shown in the title card are removed so they do not fall through into
    // the Geometry section.
    values.remove("Тип");
    values.remove("Избрани");
    values.remove("Типове");
    values.remove("Handle");
    values.remove("handle");
    values.remove("Draw entity");

    var preview = new PropertyStylePreview(c, data, typeSelection, values);
    var previewParams = new LinearLayout.LayoutParams(-1, -2);
    previewParams.setMargins(dp(16), dp(4), dp(16), dp(10));
    menu.body.addView(preview, previewParams);

    // take removes the keys it returns, so each later group sees only what is left. The order of
    // the names sets the order of the rows.
    var general =
        take(
            values,
            "Color",
            "Color method",
            "Layer",
            "Linetype",
            "Linetype scale",
            "Lineweight",
            "Transparency",
            "Thickness",
            "Block",
            "Representation");
    // Must run before section so that editable fields the summary did not list still get a row.
    addFields(general, "General", false);
    section("Общи свойства", general, null, true);
    var textProps =
        take(
            values,
            "Text",
            "Style",
            "Font",
            "Text height",
            "Rotation",
            "Width factor",
            "Style width factor",
            "Oblique angle",
            "Justify",
            "Horizontal alignment",
            "Vertical alignment",
            "Defined width",
            "Defined height",
            "Actual width",
            "Actual height",
            "Line space factor",
            "Line space distance",
            "Line space style",
            "Annotative",
            "Background mask",
            "Text frame");
    addFields(textProps, "Text", false);
    // Text properties get their own section only when an actual text, font or style key exists.
    // Otherwise they go back into values and land in Geometry or Misc.
    if (textProps.containsKey("Text")
        || textProps.containsKey("Font")
        || textProps.containsKey("Style")) section("Text", textProps, null, true);
    else values.putAll(textProps);
    var attributes = new LinkedHashMap<String, String>();
    // Iterates over a copy of the keys because entries are removed from values inside the loop.
    for (var key : new ArrayList<>(values.keySet()))
      if (key.equals("Attribute count") || key.startsWith("Attribute "))
        attributes.put(key, values.remove(key));
    addFields(attributes, "Attributes", false);
    section("Attributes", attributes, null, true);
    // Computed before the Geometry fields are added so the grip flag can keep Vertex X/Y/Z out of
    // the list, since the vertex panel already shows them.
    var vertices = vertices(typeSelection);
    var geometry = new LinkedHashMap<String, String>();
    var miscellaneous = new LinkedHashMap<String, String>();
    // Everything not claimed above becomes Geometry, except these four keys, which go to the
    // collapsed Misc section.
    for (var entry : values.entrySet()) {
      var name = entry.getKey();
      if (name.equals("Closed")
          || name.equals("Linetype generation")
          || name.equals("Material")
          || name.equals("Plot style")) miscellaneous.put(name, entry.getValue());
      else geometry.put(name, entry.getValue());
    }
    addFields(geometry, "Geometry", vertices != null);
    addFields(miscellaneous, "Misc", false);
    section("Geometry", geometry, vertices, true);
    section("Misc", miscellaneous, null, false);

    if (editor != null && !typeSelection.isEmpty()) {
      // Priority is: applying first, then the last error, then loading while no fields are known,
      // then the editing hint.
      var status =
          ViewerMenus.label(
              c,
              applying
                  ? "Applying property change…"
                  : editError != null
                      ? editError
                      : editable.isEmpty()
                          ? "Loading editable properties…"
                          : "Tap a highlighted value to edit. Calculated properties are read-only.",
              13);
      status.setTag("properties.edit.status");
      status.setTextColor(ViewerMenus.muted(c));
      status.setPadding(dp(22), dp(16), dp(22), dp(20));
      menu.body.addView(status);
      // Requests once per schema. schemaKey is set before the call, so the re-render inside the
      // callback sees an equal schema and does not request again.
      if (!schema.equals(schemaKey) && !applying) {
        schemaKey = schema;
        var generation = ++requestGeneration;
        // A copy is passed so later changes to typeSelection in this method cannot alter the
        // request.
        var callbackSelection = (BitSet) typeSelection.clone();
        editor.describe(
            callbackSelection,
            vertexIndex,
            new CadProperties.Result<JSONObject>() {
              @Override
              public void success(JSONObject value) {
                // Drops the answer if a newer request was made or the popup has closed.
                if (generation != requestGeneration || !menu.popup.isShowing()) return;
                editable.clear();
                var fields = value.optJSONArray("fields");
                if (fields != null)
                  for (var i = 0; i < fields.length(); i++) {
                    var field = fields.optJSONObject(i);
                    // Duplicate names keep the last field with that name.
                    if (field != null) editable.put(field.optString("name"), field);
                  }
                editError = null;
                render(currentFilter);
              }

              @Override
              public void failure(String message) {
                // Drops the failure for the same reasons as success, so an old error cannot
                // overwrite newer state.
                if (generation != requestGeneration || !menu.popup.isShowing()) return;
                editable.clear();
                editError =
                    I18n.format(
                        c, "Editable properties are unavailable: {0}", I18n.t(c, message));
                render(currentFilter);
              }
            });
      }
    }
    I18n.localize(menu.body);
  }

  /**
   * putIfAbsent keeps summary values for existing keys. row still renders those keys as editable
   * buttons because it looks them up in editable. When grip is set, Vertex X/Y/Z fields are
   * skipped because the vertex panel draws them.
   */
  private void addFields(LinkedHashMap<String, String> group, String name, boolean grip) {
    for (var field : editable.values())
      if (name.equals(field.optString("group"))
          && (!grip || !field.optString("name").matches("Vertex [XYZ]")))
        group.putIfAbsent(field.optString("name"), PropertyValues.display(field, format));
  }

  private void edit(JSONObject field) {
    if (applying || editor == null) return;
    // Rebuilt with the same rule as typeSelection in render, so the edit targets exactly the
    // objects listed.
    var target = new BitSet();
    for (var i = selected.nextSetBit(0); i >= 0; i = selected.nextSetBit(i + 1))
      if (i < data.objects.length
          && (currentFilter == null || type(data.objects[i]).equals(currentFilter))) target.set(i);
    PropertyEditorDialog.open(
        menu.c,
        field,
        format,
        data,
        value -> {
          // Bumping the generation drops any describe response still in flight. The immediate
          // render shows the applying status and disabled buttons.
          applying = true;
          editError = null;
          // Re-render with editing disabled before the asynchronous request starts.
          requestGeneration++;
          render(currentFilter);
          editor.apply(
              target,
              value,
              new CadProperties.Result<BitSet>() {
                @Override
                public void success(BitSet changed) {
                  // State is reset even if the popup has closed. Clearing schemaKey makes the next
                  // render describe the changed objects.
                  applying = false;
                  selected.clear();
                  selected.or(changed);
                  schemaKey = null;
                  editable.clear();
                  editError = null;
                  if (!menu.popup.isShowing()) return;
                  // An edit that changed no objects leaves nothing to show, so the page closes.
                  if (changed.isEmpty()) menu.popup.dismiss();
                  else render(currentFilter);
                }

                @Override
                public void failure(String message) {
                  // The selection is kept on failure. The message appears both in the status line
                  // and in a dialog.
                  applying = false;
                  editError = I18n.t(menu.c, message);
                  if (!menu.popup.isShowing()) return;
                  render(currentFilter);
                  new UiDialogs(menu.c)
                      .setTitle("Property change failed")
                      .setMessage(message)
                      .setPositiveButton("Close", null)
                      .show();
                }
              });
        });
  }

  /**
   * The type is the text before the first newline. For example, "ARC\n…" gives "ARC"; text without
   * a newline is returned whole.
   */
  private String type(String value) {
    var end = value.indexOf('\n');
    return end < 0 ? value : value.substring(0, end);
  }

  private int dp(int value) {
    return ViewerMenus.dp(menu.c, value);
  }

  /**
   * Adds the card to the body immediately, so cards appear in the order they are created.
   */
  private LinearLayout card() {
    var card = ViewerMenus.vertical(menu.c);
    var d = new GradientDrawable();
    d.setColor(new SettingsStyle(menu.c).card);
    d.setCornerRadius(dp(16));
    d.setStroke(dp(1), AppTheme.current(menu.c).line);
    card.setBackground(d);
    card.setPadding(dp(14), dp(12), dp(14), dp(12));
    var p = new LinearLayout.LayoutParams(-1, -2);
    p.setMargins(dp(16), dp(12), dp(16), 0);
    menu.body.addView(card, p);
    return card;
  }

  /**
   * Missing names are skipped, so the result may be empty.
   */
  private LinkedHashMap<String, String> take(Map<String, String> source, String... names) {
    var result = new LinkedHashMap<String, String>();
    for (var name : names) {
      var value = source.remove(name);
      if (value != null) result.put(name, value);
    }
    return result;
  }

  /**
   * Empty groups without extra content produce no card at all.
   */
  private void section(String title, LinkedHashMap<String, String> values, View extra, boolean open) {
    if (values.isEmpty() && extra == null) return;
    var card = card();
    card.setTag("properties.section." + title);
    // The button is created with a no-op action; the real toggle is attached below.
    var head = ViewerMenus.button(menu.c, "", () -> {});
    head.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    head.setTypeface(null, Typeface.BOLD);
    head.setTextSize(15);
    // Keep section headers explicitly transparent so they never appear as raised child cards.
    head.setBackgroundTintList(null);
    head.setBackgroundColor(Color.TRANSPARENT);
    head.setElevation(0f);
    head.setStateListAnimator(null);
    var body = ViewerMenus.vertical(menu.c);
    body.setVisibility(open ? View.VISIBLE : View.GONE);
    // Refreshes the title and the chevron to match the body's current visibility. It runs once at
    // creation and after each toggle.
    Runnable set = () -> {
      head.setText(I18n.t(menu.c, title));
      var chevron =
          new UiIcon(
              body.getVisibility() == View.VISIBLE ? "collapse" : "expand",
              ViewerMenus.accent(menu.c));
      chevron.setBounds(0, 0, dp(20), dp(20));
      head.setCompoundDrawablesRelative(null, null, chevron, null);
    };
    head.setOnClickListener(
        v -> {
          body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
          set.run();
        });
    set.run();
    I18n.keep(head);
    card.addView(head, new LinearLayout.LayoutParams(-1, dp(46)));
    // A divider follows every row, including the last.
    for (var entry : values.entrySet()) {
      body.addView(row(entry.getKey(), entry.getValue()));
      ViewerMenus.divider(body);
    }
    if (extra != null) body.addView(extra);
    card.addView(body);
  }

  /**
   * Keys with an editable description become button rows. Otherwise a selectable read-only row is
   * built.
   */
  private View row(String key, String value) {
    Context c = menu.c;
    var editableField = editable.get(key);
    if (editableField != null) return editableRow(key, editableField);
    var row = ViewerMenus.vertical(c);
    row.setTag("property." + key);
    row.setPadding(dp(4), dp(10), dp(4), dp(10));
    var name = ViewerMenus.label(c, key, 12);
    name.setTextColor(ViewerMenus.muted(c));
    var tall =
        Arrays.asList("Text", "Layer", "Style", "Font", "Block", "Material").contains(key)
            || key.startsWith("Attribute ");
    // For name-like keys the value is shown untranslated, except for the shared placeholder
    // string. All other values go through translation.
    var text =
        I18n.keep(
            ViewerMenus.label(
                c, !tall || value.equals("Различни стойности") ? I18n.t(c, value) : value, 16));
    text.setTextIsSelectable(true);
    text.setPadding(0, dp(4), 0, 0);
    // On screens at least 360dp wide, name and value sit side by side in a 1 to 1.5 width ratio.
    // Text and attribute values are always stacked because they can be long.
    if (c.getResources().getConfiguration().screenWidthDp >= 360
        && !key.equals("Text")
        && !key.startsWith("Attribute ")) {
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
      text.setGravity(Gravity.END);
      row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.5f));
    } else {
      row.addView(name);
      row.addView(text);
    }
    return row;
  }

  /**
   * Mirrors row, but the value is a button that opens the editor dialog for this field.
   */
  private View editableRow(String key, JSONObject field) {
    Context c = menu.c;
    var row = ViewerMenus.vertical(c);
    row.setTag("property." + key);
    row.setPadding(dp(4), dp(8), dp(4), dp(8));
    var name = ViewerMenus.label(c, key, 12);
    name.setTextColor(ViewerMenus.muted(c));
    var value = PropertyValues.display(field, format);
    var tall =
        Arrays.asList("Text", "Layer", "Style", "Font", "Block", "Linetype").contains(key)
            || key.startsWith("Attribute ");
    var edit = ViewerMenus.button(c, "", () -> edit(field));
    edit.setText(!tall || value.equals("Различни стойности") ? I18n.t(c, value) : value);
    I18n.keep(edit);
    edit.setTag("property.edit." + key);
    edit.setTextSize(16);
    edit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    edit.setPadding(dp(8), dp(6), dp(8), dp(6));
    edit.setMinHeight(dp(48));
    edit.setBackgroundTintList(null);
    var d = new GradientDrawable();
    d.setColor(new SettingsStyle(c).soft);
    d.setCornerRadius(dp(11));
    edit.setBackground(d);
    edit.setElevation(0f);
    edit.setStateListAnimator(null);
    edit.setEnabled(!applying);
    // Text and attribute values may wrap to four lines before ellipsizing; others to two.
    edit.setMaxLines(key.equals("Text") || key.startsWith("Attribute ") ? 4 : 2);
    edit.setEllipsize(TextUtils.TruncateAt.END);
    var affordance = new UiIcon("rename", ViewerMenus.accent(c));
    affordance.setBounds(0, 0, dp(18), dp(18));
    edit.setCompoundDrawablesRelative(null, null, affordance, null);
    if (key.equals("Text")
        || key.startsWith("Attribute ")
        || c.getResources().getConfiguration().screenWidthDp < 360) {
      row.addView(name);
      row.addView(edit, new LinearLayout.LayoutParams(-1, -2));
    } else {
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      name.setPadding(0, 0, dp(8), 0);
      row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
      row.addView(edit, new LinearLayout.LayoutParams(0, -2, 1.5f));
    }
    return row;
  }

  /**
   * The options are wrapped as an enum field whose values are their indexes, so the picker returns
   * a position. The callback reads the first returned field's value and passes it to changed. A
   * JSONException is rethrown unchecked.
   */
  private Button choices(
      String title, String[] values, int selected, String tag, IntConsumer changed) {
    var style = new SettingsStyle(menu.c);
    var choice = style.action("", tag, false, () -> {
      try {
        var options = new JSONArray();
        for (var i = 0; i < values.length; i++)
          options.put(new JSONObject().put("label", values[i]).put("value", i));
        var field = new JSONObject()
          .put("name", title)
          .put("kind", "enum")
          .put("value", selected)
          .put("options", options);
        new PropertyChoicePicker(
          menu.c,
          field,
          result -> changed.accept(
            result.optJSONArray("fields").optJSONObject(0).optInt("value")));
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    });

    // selected must be a valid index into values. Both callers keep it in range.
    choice.setText(values[selected]);
    I18n.keep(choice);
    choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    choice.setBackground(style.shape(style.soft, 11, false));
    var chevron = new UiIcon("collapse", style.palette.muted);
    chevron.setBounds(0, 0, dp(20), dp(20));
    choice.setCompoundDrawablesRelative(null, null, chevron, null);
    choice.setCompoundDrawablePadding(dp(10));
    return choice;
  }

  /**
   * Only one selected polyline-type object gets a vertex panel; any other case returns null.
   */
  private LinearLayout vertices(BitSet selection) {
    if (data == null || selection.cardinality() != 1) return null;

    var object = selection.nextSetBit(0);
    // gripOffsets needs an entry after the object to give the end of its range.
    if (object + 1 >= data.gripOffsets.length || object >= data.objects.length) return null;

    var info = data.objects[object];
    if (!(info.startsWith("LWPOLYLINE")
        || info.startsWith("POLYLINE")
        || info.startsWith("3DPOLYLINE"))) return null;

    // Each vertex takes three consecutive doubles. For example, offsets 12 and 24 give four
    // vertices starting at index 12. Fewer than two vertices shows no panel.
    var begin = data.gripOffsets[object];
    var count = (data.gripOffsets[object + 1] - begin) / 3;
    if (count < 2) return null;
    // Clamps a vertex index left over from a longer polyline.
    vertexIndex = Math.min(vertexIndex, count - 1);

    var panel = ViewerMenus.vertical(menu.c);
    var values = ViewerMenus.vertical(menu.c);
    Runnable update =
        () -> {
          values.removeAllViews();
          // World coordinate per axis is the center plus the grip value times the scale. For
          // example, center X 100, grip 2.5 and scale 4 give 110.
          double[] origin = {
            data.worldCenterX,
            data.worldCenterY,
            data.worldCenterZ,
          };
          for (var axis = 0; axis < 3; axis++) {
            // row renders these as editable buttons if describe returned Vertex fields for the
            // current vertex.
            values.addView(
                row(
                    "Vertex " + "XYZ".charAt(axis),
                    format.length(
                        origin[axis]
                            + data.gripPoints[begin + vertexIndex * 3 + axis] * data.worldScale)));
          }
        };
    var labels = new String[count];
    // Labels number vertices from 1, while vertexIndex counts from 0.
    for (var index = 0; index < count; index++)
      labels[index] = I18n.t(menu.c, "Current vertex") + ": " + (index + 1);
    panel.addView(
        choices(
            "Current vertex",
            labels,
            vertexIndex,
            "properties.vertex",
            selected -> {
              // Clearing schemaKey forces describe to run again for the newly chosen vertex.
              vertexIndex = selected;
              schemaKey = null;
              editError = null;
              render(currentFilter);
            }),
        new LinearLayout.LayoutParams(-1, -2));
    panel.addView(values);
    update.run();
    return panel;
  }
}
