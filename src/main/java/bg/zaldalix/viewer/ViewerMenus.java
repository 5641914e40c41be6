/*
 * Builds the viewer's panels and bottom sheets in code, from themed helper views. Menu shows a
 * full-screen PopupWindow with a header, an optional strip of panel tabs, a scrolling body and a
 * footer of buttons. Callers add their rows to the body after it is already on screen. Sheet is a
 * bottom-docked Dialog, and every sheet shown is recorded in a static list so dismissSheets can
 * close them together. The layer sheets change a LayerEditor.Layer in place, dismiss themselves
 * and then run the changed callback. The spaces panel loads layout previews only while they are
 * visible on screen.
 */
package bg.zaldalix.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Fullscreen native panels and bottom sheets of the viewer. */
final class ViewerMenus {
  /**
   * Panel indices passed to Navigation.open; they follow the order of the tab titles in addTabs,
   * so index 4 is the "Model / Layout" tab.
   */
  static final int PROPERTIES = 0, VIEWS = 1, LAYERS = 2, BLOCKS = 3, SPACES = 4;
  /**
   * Fixed opaque ARGB colors, separate from the accessor methods below, which read the current
   * theme on every call.
   */
  static final int INK = 0xff3d4244, MUTED = 0xff747a7c, LINE = 0xffe9ebec, PALE = 0xffe5f6fa, ACCENT = 0xff159fca;
  /**
   * Static registry of bottom-sheet dialogs added by track and removed by their dismiss listener;
   * it is shared by every sheet in the process.
   */
  private static final ArrayList<Dialog> sheets = new ArrayList<>();

  interface Navigation { void open(int panel); }

  /**
   * Loops over a copy because each dismiss can run the listener that removes that dialog from
   * sheets, and changing the list during iteration would throw; the final clear empties the list
   * whether or not those listeners have run yet.
   */
  static void dismissSheets() {
    for (Dialog sheet : new ArrayList<>(sheets)) sheet.dismiss();
    sheets.clear();
  }

  /**
   * Setting the dismiss listener replaces any listener the dialog already had, so callers must not
   * depend on their own dismiss listener after tracking.
   */
  static void track(Dialog sheet) {
    sheets.add(sheet);
    sheet.setOnDismissListener(dismissed -> sheets.remove(sheet));
  }

  static int accent(Context context) { return AppTheme.current(context).accent; }
  static int bg(Context context) { return AppTheme.current(context).bg; }
  static int ink(Context context) { return AppTheme.current(context).ink; }
  static int muted(Context context) { return AppTheme.current(context).muted; }
  static int pale(Context context) { return AppTheme.current(context).pale; }
  static int surface(Context context) { return AppTheme.current(context).surface; }

  /**
   * Converts dp to pixels and rounds to the nearest pixel; for example, 12 dp at density 2.625
   * gives 31.5, which rounds to 32.
   */
  static int dp(Context c, int value) {
    return Math.round(value * c.getResources().getDisplayMetrics().density);
  }

  static TextView label(Context c, String text, int sp) {
    TextView view = new TextView(c); view.setText(text); view.setTextSize(sp); view.setTextColor(ink(c)); view.setGravity(Gravity.CENTER_VERTICAL); return view;
  }

  static LinearLayout vertical(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }

  /**
   * Adds a full-width (-1 is MATCH_PARENT) line one dp high, using the theme's line color.
   */
  static void divider(LinearLayout root) {
    View line = new View(root.getContext()); line.setBackgroundColor(AppTheme.current(root.getContext()).line);
    root.addView(line, new LinearLayout.LayoutParams(-1, dp(root.getContext(), 1)));
  }

  /**
   * Borderless icon button: the background color 0 is fully transparent, and the 12 dp padding
   * enlarges the touch area around the glyph.
   */
  static ImageButton icon(Context c, String name, String description) {
    ImageButton button = new ImageButton(c); button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setImageDrawable(new UiIcon(name, muted(c))); int pad = dp(c, 12);
    button.setPadding(pad, pad, pad, pad); button.setBackgroundColor(0); button.setContentDescription(description); return button;
  }

  /**
   * Disabled views stay visible at 32% opacity instead of being hidden, so the layout does not
   * shift.
   */
  static void actionEnabled(View view, boolean enabled) { view.setEnabled(enabled); view.setAlpha(enabled ? 1 : .32f); }

  static Button button(Context c, String text, Runnable action) {
    Button button = new Button(c); button.setText(text); button.setTextColor(accent(c));
    button.setAllCaps(false); button.setBackgroundTintList(ColorStateList.valueOf(bg(c))); button.setOnClickListener(v -> action.run()); return button;
  }

  /**
   * Adds the horizontal strip of five panel tabs; tapping a tab other than the active one calls
   * navigation.open with its index. The active index may be -1 or out of range, and then no tab is
   * selected and the strip does not scroll.
   */
  private static void addTabs(LinearLayout root, int active, Navigation navigation) {
    Context c = root.getContext();
    HorizontalScrollView scroll = new HorizontalScrollView(c);
    scroll.setBackgroundColor(new SettingsStyle(c).page);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.setContentDescription("Панели · плъзни хоризонтално за още");
    boolean landscape = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    LinearLayout strip = new LinearLayout(c); strip.setOrientation(LinearLayout.HORIZONTAL);
    scroll.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    String[] titles = {"Properties", "Views", "Layers", "Blocks", "Model / Layout"};
    String[] glyphs = {"properties", "views", "layers", "blocks", "space"};
    // Base tab width is a third of the screen, clamped to 112–148 dp; at 1080 px and density 3
    // that is min(444, 360) = 360, then max(336, 360) = 360 px.
    int width = Math.max(dp(c, 112), Math.min(dp(c, 148),
      c.getResources().getDisplayMetrics().widthPixels / 3));
    for (int index = 0; index < titles.length; index++) {
      boolean selected = index == active;
      LinearLayout item = vertical(c);
      item.setGravity(Gravity.CENTER); item.setPadding(0, dp(c, landscape ? 6 : 10), 0, 0); item.setSelected(selected);
      // Gives each tab a stable tag built from its index, so it can be found without relying on
      // the translated label.
      item.setTag("panel.tab." + index);
      item.setContentDescription(titles[index] + (selected ? " · избран" : ""));
      ImageView iconView = new ImageView(c); iconView.setImageDrawable(
        new UiIcon(glyphs[index], selected ? accent(c) : muted(c)));
      iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      item.addView(iconView, new LinearLayout.LayoutParams(
        dp(c, landscape ? 24 : 32), dp(c, landscape ? 24 : 32)));
      TextView label = label(c, I18n.t(c, titles[index]), 14);
      label.setGravity(Gravity.CENTER); label.setTextColor(selected ? ink(c) : muted(c));
      label.setSingleLine(); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      item.addView(label, new LinearLayout.LayoutParams(-1, dp(c, landscape ? 30 : 34)));
      // Widens a tab whose label would not fit: measured text plus 24 dp, capped at 240 dp, but
      // never narrower than the base width.
      int wantedWidth = Math.max(width, Math.min(dp(c, 240),
        (int) Math.ceil(label.getPaint().measureText(label.getText().toString())) + dp(c, 24)));
      // Two-dp underline, colored with the accent only under the selected tab; 0 leaves it
      // transparent.
      View mark = new View(c); mark.setBackgroundColor(selected ? accent(c) : 0);
      item.addView(mark, new LinearLayout.LayoutParams(-1, dp(c, 2)));
      strip.addView(item, new LinearLayout.LayoutParams(wantedWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Copies the loop index into a final local so the lambda can capture it.
      int page = index; item.setOnClickListener(v -> { if (page != active) navigation.open(page); });
    }
    root.addView(scroll, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Posted so it runs after layout, when getLeft and getWidth hold real values; it centers the
    // active tab, e.g. left 720, scroll 1080, tab 360 gives 720 - 360 = 360, and it never scrolls
    // to a negative position.
    scroll.post(() -> {
      View activeTab = active >= 0 && active < strip.getChildCount() ? strip.getChildAt(active) : null;
      if (activeTab != null) scroll.scrollTo(Math.max(0, activeTab.getLeft()
        - (scroll.getWidth() - activeTab.getWidth()) / 2), 0);
    });
  }

  static TextView section(Context c, String text) {
    TextView view = label(c, text, 16); view.setTypeface(null, Typeface.BOLD);
    view.setPadding(dp(c, 22), dp(c, 24), dp(c, 22), dp(c, 12)); return view;
  }

  /**
   * Key and value share the row by weights 1 and 1.2, so the value gets about 55% of the width.
   * Only the literal mixed-values marker is translated; any other value is shown as given and
   * marked with I18n.keep, and it can be selected and copied.
   */
  static LinearLayout property(Context c, String name, String value) {
    LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(c, 22), dp(c, 16), dp(c, 22), dp(c, 16));
    TextView key = label(c, name, 15); key.setTextColor(muted(c)); row.addView(key, new LinearLayout.LayoutParams(0, -2, 1f));
    TextView data = label(c, value.equals("Различни стойности") ? I18n.t(c, value) : value, 15);
    data.setGravity(Gravity.END); data.setTextIsSelectable(true);
    I18n.keep(data);
    row.addView(data, new LinearLayout.LayoutParams(0, -2, 1.2f)); return row;
  }

  interface SpaceAction { void select(String space); }

  /**
   * The overloads build a chain of defaults: no navigation, no loader, a new DisplaySettings, and
   * no print or share actions.
   */
  static PopupWindow spaces(View anchor, DrawingData data, SpaceAction action) {
    return spaces(anchor, data, action, null);
  }

  static PopupWindow spaces(View anchor, DrawingData data, SpaceAction action, Navigation navigation) {
    return spaces(anchor, data, action, navigation, null, new DisplaySettings());
  }

  static PopupWindow spaces(View anchor, DrawingData data, SpaceAction action,
      Navigation navigation, LayoutPreviewLoader loader, DisplaySettings settings) {
    return spaces(anchor, data, action, navigation, loader, settings, null);
  }

  static PopupWindow spaces(View anchor, DrawingData data, SpaceAction action,
      Navigation navigation, LayoutPreviewLoader loader, DisplaySettings settings, SpaceAction print) {
    return spaces(anchor, data, action, navigation, loader, settings, print, null);
  }

  static PopupWindow spaces(View anchor, DrawingData data, SpaceAction action,
      Navigation navigation, LayoutPreviewLoader loader, DisplaySettings settings, SpaceAction print,
      SpaceAction share) {
    // The Menu is shown immediately with SPACES as the active tab; the rows below are added to its
    // live body.
    Menu menu = new Menu(anchor, "Model / Layout", SPACES, navigation);
    SettingsStyle style = new SettingsStyle(menu.c);
    menu.body.setTag("spaces.content");
    menu.body.addView(section(menu.c, "Пространства в чертежа"));
    // One renderer is shared by every preview in this panel; it comes from the loader when one is
    // given.
    LayoutPreviewView.Renderer renderer = loader == null
      ? new LayoutPreviewView.Renderer(menu.c) : loader.renderer(menu.c);
    // Parallel lists: the preview at index i belongs to the space id at index i, and loadVisible
    // relies on that pairing.
    ArrayList<LayoutPreviewView> visiblePreviews = new ArrayList<>();
    ArrayList<String> previewSpaces = new ArrayList<>();
    // Model space is listed first, the layouts after it.
    for (int pass = 0; pass < 2; pass++) for (int i = 0; i < data.spaceIds.length; i++) {
      String space = data.spaceIds[i];
      boolean model = "0".equals(space);
      if (model != (pass == 0)) continue;
      LinearLayout row = new LinearLayout(menu.c); row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(menu.c, 14), dp(menu.c, 8), dp(menu.c, 10), dp(menu.c, 8));
      // The active space's row gets the pale fill, and its radio button is checked below.
      row.setBackground(style.shape(
        space.equals(data.activeSpace) ? style.palette.pale : style.card, 16, true)); row.setTag("space.choice." + space);
      LayoutPreviewView preview = new LayoutPreviewView(menu.c, renderer);
      row.addView(preview, new LinearLayout.LayoutParams(dp(menu.c, 104), dp(menu.c, 76)));
      visiblePreviews.add(preview); previewSpaces.add(space);
      RadioButton radio = new RadioButton(menu.c);
      // spaceNames is indexed like spaceIds; model space shows a translated fixed title instead of
      // its stored name.
      radio.setText(model ? I18n.t(menu.c, "Модел") : data.spaceNames[i]);
      I18n.keep(radio);
      radio.setTextColor(ink(menu.c)); radio.setButtonTintList(ColorStateList.valueOf(accent(menu.c)));
      radio.setTextSize(16); radio.setPadding(dp(menu.c, 14), dp(menu.c, 12), dp(menu.c, 10), dp(menu.c, 12));
      radio.setChecked(space.equals(data.activeSpace));
      // The popup is dismissed before the selection callback runs, and both the radio button and
      // the whole row trigger it.
      Runnable choose = () -> { menu.popup.dismiss(); action.select(space); };
      radio.setOnClickListener(v -> choose.run()); row.setOnClickListener(v -> choose.run());
      row.addView(radio, new LinearLayout.LayoutParams(0, -2, 1f));
      // Print and share buttons appear only on layout rows, and only when the matching callback is
      // not null.
      if (!model && print != null) {
        ImageButton printButton = icon(menu.c, "print",
          I18n.t(menu.c, "Print") + ": " + data.spaceNames[i]);
        printButton.setOnClickListener(v -> {
          menu.popup.dismiss(); print.select(space);
        });
        row.addView(printButton, new LinearLayout.LayoutParams(dp(menu.c, 48), dp(menu.c, 54)));
      }
      if (!model && share != null) {
        ImageButton shareButton = icon(menu.c, "share",
          I18n.t(menu.c, "Share") + ": " + data.spaceNames[i]);
        shareButton.setOnClickListener(v -> {
          menu.popup.dismiss(); share.select(space);
        });
        row.addView(shareButton, new LinearLayout.LayoutParams(dp(menu.c, 48), dp(menu.c, 54)));
      }
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.setMargins(dp(menu.c, 16), dp(menu.c, 4), dp(menu.c, 16), dp(menu.c, 8));
      menu.body.addView(row, params);
    }
    // One Rect is reused for each visibility test, to avoid allocating on every scroll event.
    Rect visible = new Rect();
    // Goes through every preview: hidden or clipped ones are released back to the loader, visible
    // ones are loaded for their space. Without a loader, only the active space gets a sample
    // drawing built from data. Stops early once the popup is no longer showing.
    Runnable loadVisible = () -> {
      if (!menu.popup.isShowing()) return;
      for (int i = 0; i < visiblePreviews.size(); i++) {
        LayoutPreviewView preview = visiblePreviews.get(i);
        if (!preview.isShown() || !preview.getLocalVisibleRect(visible)) {
          if (loader != null) loader.release(preview);
          continue;
        }
        String space = previewSpaces.get(i);
        if (loader != null) loader.load(space, preview);
        else if (space.equals(data.activeSpace)) preview.setDrawing(LayoutPreviewData.sample(data), settings);
      }
    };
    // Visibility is checked again on every scroll, on every layout change, and once after the
    // first layout pass.
    menu.root.getViewTreeObserver().addOnScrollChangedListener(loadVisible::run);
    menu.root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight,
      oldBottom) -> loadVisible.run());
    menu.root.post(loadVisible);
    // On close, every preview is released whether it was loaded or not; this only applies when a
    // loader exists.
    menu.popup.setOnDismissListener(() -> {
      if (loader != null) for (LayoutPreviewView preview : visiblePreviews) loader.release(preview);
    });
    return menu.popup;
  }

  static PopupWindow properties(View anchor, String title, DrawingData data, Navigation navigation) {
    // Defaults to an empty BitSet, meaning no metadata fields are flagged as supported.
    return properties(anchor, title, data, navigation, new BitSet());
  }

  static PopupWindow properties(View anchor, String title, DrawingData data, Navigation navigation,
      BitSet supportedMetadata) {
    // A null data falls back to unknown units with default display settings.
    return properties(anchor, title, data, navigation, supportedMetadata,
      new DrawingFormat(data == null ? DrawingUnits.UNKNOWN : data.units, new DisplaySettings()));
  }

  static PopupWindow properties(View anchor, String title, DrawingData data, Navigation navigation,
      BitSet supportedMetadata, DrawingFormat format) {
    return PropertiesPage.open(anchor, title, data, navigation, supportedMetadata, format);
  }

  static PopupWindow properties(View anchor, String title, DrawingData data,
      Navigation navigation, BitSet supportedMetadata, DrawingFormat format, CadProperties.Editor editor) {
    return PropertiesPage.open(anchor, title, data, navigation, supportedMetadata, format, editor);
  }

  static PopupWindow views(View anchor, Navigation navigation, Runnable top, Runnable front,
      Runnable isometric, boolean swapPanOrbit, Consumer<Boolean> setSwap) {
    // Defaults to visual style 0 with a chooser that ignores the choice.
    return views(anchor, navigation, top, front, isometric, swapPanOrbit, setSwap,
      0, mode -> {
      });
  }

  /**
   * Passes the visual-style mode and its change callback through to ViewsMenus.
   */
  static PopupWindow views(View anchor, Navigation navigation, Runnable top, Runnable front,
      Runnable isometric, boolean swapPanOrbit, Consumer<Boolean> setSwap,
      int visualStyle, IntConsumer visualStyleChanged) {
    return ViewsMenus.open(anchor, navigation, top, front, isometric, swapPanOrbit, setSwap,
      visualStyle, visualStyleChanged);
  }

  /**
   * Adds a tappable row with an icon, a title and an optional right-hand text; an empty trail adds
   * no trail view. A disabled row is drawn at 35% opacity and gets no click listener at all, so it
   * cannot be tapped.
   */
  static LinearLayout action(Context c, LinearLayout root, String iconName, String title, String trail,
      boolean enabled, Runnable onClick) {
    LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(c, 18), dp(c, 10), dp(c, 20), dp(c, 10));
    ImageView iconView = new ImageView(c); iconView.setImageDrawable(new UiIcon(iconName, muted(c)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(c, 28), dp(c, 28));
    params.rightMargin = dp(c, 22); row.addView(iconView, params);
    TextView text = label(c, title, 16); row.addView(text, new LinearLayout.LayoutParams(0, dp(c, 36), 1f));
    if (!trail.isEmpty()) {
      TextView value = label(c, trail, 14); value.setTextColor(muted(c)); value.setMaxLines(2);
      value.setGravity(Gravity.END);
      row.addView(value, new LinearLayout.LayoutParams(dp(c, 112), -2));
    }
    row.setAlpha(enabled ? 1 : .35f); row.setEnabled(enabled);
    if (enabled) row.setOnClickListener(v -> onClick.run());
    root.addView(row, new LinearLayout.LayoutParams(-1, -2)); return row;
  }

  /**
   * Adds a row with a title, optional detail text, a drawn line sample and a trailing mark: ✓ when
   * selected, › when there is detail, and otherwise blank. Unlike action, the row is always
   * clickable.
   */
  static LinearLayout lineStyleAction(Context context, LinearLayout root, String title,
      String detail, LineStyleSample sample, boolean selected, Runnable action) {
    LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(context, 56));
    row.setPadding(dp(context, 22), dp(context, 10), dp(context, 18), dp(context, 10));
    if (selected) row.setBackgroundColor(pale(context));
    LinearLayout labels = vertical(context);
    TextView name = label(context, title, 16); name.setMaxLines(2);
    // Linetype names stay untranslated; other titles are localized.
    if (sample.type != null && detail.isEmpty()) I18n.keep(name);
    labels.addView(name, new LinearLayout.LayoutParams(-1, -2));
    if (!detail.isEmpty()) {
      TextView value = label(context, detail, 14); value.setTextColor(muted(context));
      if (sample.type != null) I18n.keep(value);
      labels.addView(value, new LinearLayout.LayoutParams(-1, -2));
    }
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    ImageView preview = new ImageView(context);
    preview.setTag("line.style.sample");
    preview.setImageDrawable(sample); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams sampleParams = new LinearLayout.LayoutParams(dp(context, 104), dp(context, 32));
    sampleParams.setMarginStart(dp(context, 12));
    row.addView(preview, sampleParams);
    TextView trail = label(context, selected ? "✓" : (detail.isEmpty() ? "" : "›"), 18);
    trail.setTextColor(accent(context)); trail.setGravity(Gravity.CENTER);
    row.addView(trail, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 36)));
    row.setSelected(selected); row.setOnClickListener(v -> action.run());
    root.addView(row, new LinearLayout.LayoutParams(-1, -2));
    return row;
  }

  /**
   * Lists the standard linetypes in their declared order, with the layer's own type appended if it
   * is not already there (exact, case-sensitive match). Choosing one sets the type, sets the TYPE
   * flag, closes the sheet and runs changed.
   */
  static void chooseLinetype(Context context, LayerEditor.Layer layer, Runnable changed) {
    Sheet sheet = new Sheet(context, "Linetype");
    // A LinkedHashSet both removes a duplicate of layer.type and keeps the order in which entries
    // were added.
    LinkedHashSet<String> types = new LinkedHashSet<>(Arrays.asList(LayerEditor.TYPES));
    types.add(layer.type);
    for (String type : types) lineStyleAction(context, sheet.body, type, "",
      LineStyleSample.type(context, type), type.equalsIgnoreCase(layer.type), () -> {
      layer.type = type; layer.flags |= LayerEditor.TYPE; sheet.dialog.dismiss(); changed.run();
    }).setTag("linetype.choice." + type);
    sheet.show();
  }

  /**
   * Picking a weight stores it, sets the WEIGHT flag, closes the sheet and runs changed.
   */
  static void chooseLineweight(Context context, LayerEditor.Layer layer, Runnable changed) {
    Sheet sheet = new Sheet(context, "Lineweight");
    for (double weight : LayerEditor.WEIGHTS) lineStyleAction(context, sheet.body,
      LayerEditor.weight(weight), "", LineStyleSample.weight(context, weight),
      Math.abs(weight - layer.weight) < .001, () -> {
      layer.weight = weight; layer.flags |= LayerEditor.WEIGHT;
      sheet.dialog.dismiss(); changed.run();
    }).setTag("lineweight.choice." + weight);
    sheet.show();
  }

  /**
   * With a null layer this creates a new layer named by the input; otherwise it renames that
   * layer. The name is trimmed, then checked with editor.nameAvailable.
   */
  static void nameDialog(Context context, String title, String current, LayerEditor editor,
      LayerEditor.Layer layer, Runnable changed) {
    EditText input = new EditText(context); input.setSingleLine(); input.setText(current);
    input.setTextColor(ink(context)); input.setSelectAllOnFocus(true);
    LinearLayout root = vertical(context); root.setPadding(dp(context, 22), dp(context, 12), dp(context, 22), 0);
    root.addView(input);
    AlertDialog dialog = new UiDialogs(context).setTitle(title).setView(root)
      .setPositiveButton("Готово", null).setNegativeButton("Отказ", null).create();
    // The positive handler is installed after show and replaces the default one that would always
    // close the dialog; this lets an invalid name keep the dialog open and show an error.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String name = input.getText().toString().trim();
      if (!editor.nameAvailable(name, layer)) {
        input.setError(I18n.t(context, "Избери уникално име без специални символи")); return;
      }
      if (layer == null) editor.add(name); else layer.name = name;
      dialog.dismiss(); changed.run();
    }));
    dialog.show();
  }

  /**
   * Offers three color sources: colors already used by layers, the 255 index colors, and a custom
   * hex value. Index colors are negative and hex values are non-negative, so one int field can
   * hold either kind.
   */
  static void chooseColor(Context context, LayerEditor editor, LayerEditor.Layer layer, Runnable changed) {
    Sheet sheet = new Sheet(context, "Color");
    sheet.body.addView(section(context, "В чертежа"));
    LinkedHashSet<Integer> used = new LinkedHashSet<>();
    // Layers carrying DELETED, the bit Delete sets, are skipped. The set drops repeated colors
    // and keeps the order in which they were first seen.
    for (LayerEditor.Layer other : editor.layers) if (!other.has(LayerEditor.DELETED)) used.add(other.color);
    colorGrid(sheet, new ArrayList<>(used), layer, changed);
    sheet.body.addView(section(context, "Index colors"));
    ArrayList<Integer> palette = new ArrayList<>();
    // Index colors are stored as -(aci + 1).
    for (int aci = 1; aci <= 255; aci++) palette.add(-aci - 1);
    colorGrid(sheet, palette, layer, changed);
    sheet.body.addView(button(context, "Друг цвят · #RRGGBB", () -> {
      EditText input = new EditText(context); input.setSingleLine(); input.setTextColor(ink(context));
      input.setBackgroundTintList(ColorStateList.valueOf(accent(context)));
      // Pre-fills the field with the layer's current RGB as six uppercase hex digits.
      input.setText(String.format(Locale.ROOT, "#%06X", layer.rgb()));
      AlertDialog dialog = new UiDialogs(context).setTitle("Цвят #RRGGBB").setView(input)
        .setPositiveButton("Готово", null).setNegativeButton("Отказ", null).create();
      dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        String value = input.getText().toString().trim();
        // Accepts exactly six hex digits with an optional leading '#'; anything else keeps the
        // dialog open with an error.
        if (!value.matches("#?[a-fA-F0-9]{6}")) { input.setError(I18n.t(context, "Шест шестнадесетични цифри")); return; }
        // Parses to a value from 0 to 0xFFFFFF, never negative, so it is stored as a direct RGB
        // color; "#FF8000" becomes 16744448.
        layer.color = Integer.parseInt(value.replace("#", ""), 16);
        // Closes both the hex dialog and the color sheet before running changed.
        dialog.dismiss(); sheet.dialog.dismiss(); changed.run();
      }));
      dialog.show();
    }));
    sheet.show();
  }

  /**
   * Lays the colors out three per row; a short last row is filled with empty weighted views so its
   * cells keep the same width. Seven colors give three rows, the last with one swatch and two
   * spacers.
   */
  static void colorGrid(Sheet sheet, ArrayList<Integer> colors, LayerEditor.Layer layer, Runnable changed) {
    Context context = sheet.c;
    for (int index = 0; index < colors.size(); index += 3) {
      LinearLayout row = new LinearLayout(context); row.setPadding(dp(context, 16), dp(context, 4), dp(context, 16), dp(context, 4));
      for (int column = 0; column < 3; column++) if (index + column >= colors.size())
        row.addView(new View(context), new LinearLayout.LayoutParams(0, dp(context, 82), 1f));
      else {
        int color = colors.get(index + column);
        // Negative values decode back to the index number, so -2 gives the tag color.aci.1; RGB
        // values use six hex digits.
        LinearLayout cell = vertical(context); cell.setTag(color < 0
          ? "color.aci." + (-color - 1)
          : String.format(Locale.ROOT, "color.rgb.%06X", color)); cell.setSelected(layer.color == color);
        cell.setGravity(Gravity.CENTER); GradientDrawable back = new GradientDrawable();
        // The selected cell gets a pale fill and an accent border; the others use the background
        // color for both, so every cell keeps the same size.
        back.setColor(layer.color == color ? pale(context) : bg(context)); back.setStroke(dp(context, 1),
          layer.color == color ? accent(context) : bg(context)); cell.setBackground(back);
        ImageView swatch = new ImageView(context); GradientDrawable dot = new GradientDrawable();
        // OR-ing in 0xff000000 forces full alpha, because stored RGB values and the result of
        // CadText.aci are used without an alpha byte.
        dot.setShape(GradientDrawable.OVAL); dot.setColor(0xff000000 | (color < 0 ? CadText.aci(-color - 1) : color));
        dot.setStroke(dp(context, 1), 0xffd4d9dc); swatch.setImageDrawable(dot);
        cell.addView(swatch, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));
        TextView text = label(context, LayerEditor.colorName(color), 12); text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(context, 28)); params.topMargin = dp(context, 6);
        cell.addView(text, params);
        cell.setContentDescription(I18n.format(context, "Цвят {0}", I18n.t(context, LayerEditor.colorName(color))));
        // Tapping a cell stores the color on the layer, closes the sheet and runs changed.
        cell.setOnClickListener(v -> { layer.color = color; sheet.dialog.dismiss(); changed.run(); });
        row.addView(cell, new LinearLayout.LayoutParams(0, dp(context, 82), 1f));
      }
      sheet.body.addView(row);
    }
  }

  static void layerSettings(Context context, LayerEditor editor, LayerEditor.Layer layer, Runnable changed) {
    // CURRENT marks the current layer. The current layer cannot be turned off or frozen, because
    // those two actions are disabled below.
    Sheet sheet = new Sheet(context, layer.name, true); boolean current = layer.has(LayerEditor.CURRENT);
    LinearLayout setCurrent = action(context, sheet.body, "current", "Set current",
      current ? "✓" : "", true, () -> { editor.current(layer); sheet.dialog.dismiss(); changed.run(); });
    // Besides the ✓ trail, the current layer's row is highlighted with the pale background.
    if (current) setCurrent.setBackgroundColor(pale(context));
    action(context, sheet.body, layer.has(LayerEditor.OFF) ? "bulb" : "off",
      layer.has(LayerEditor.OFF) ? "Turn on" : "Turn off", "", !current,
      () -> { layer.toggle(LayerEditor.OFF); sheet.dialog.dismiss(); changed.run(); });
    // Protected layers cannot be renamed. The sheet closes before the name dialog opens, and that
    // dialog runs changed itself.
    action(context, sheet.body, "rename", "Rename", "", !layer.protectedLayer(),
      () -> { sheet.dialog.dismiss(); nameDialog(context, "Преименувай слой", layer.name, editor, layer, changed); });
    // The trail shows the translated color name, followed by an arrow to the color chooser.
    action(context, sheet.body, "color", "Color", I18n.t(context, LayerEditor.colorName(layer.color)) + "  ›", true, () -> {
      sheet.dialog.dismiss(); chooseColor(context, editor, layer, changed);
    });
    lineStyleAction(context, sheet.body, "Linetype", layer.type, LineStyleSample.type(context, layer.type), false, () -> {
      sheet.dialog.dismiss(); chooseLinetype(context, layer, changed);
    }).setTag("layer.settings.type");
    lineStyleAction(context, sheet.body, "Lineweight", LayerEditor.weight(layer.weight), LineStyleSample.weight(
      context, layer.weight), false, () -> {
      sheet.dialog.dismiss(); chooseLineweight(context, layer, changed);
    }).setTag("layer.settings.weight");
    action(context, sheet.body, "lock", layer.has(LayerEditor.LOCK) ? "Unlock" : "Lock",
      "", true, () -> { layer.toggle(LayerEditor.LOCK); sheet.dialog.dismiss(); changed.run(); });
    // Delete only sets the DELETED flag and leaves the layer in the list; chooseColor skips such
    // layers. The trail shows how many objects use the layer.
    action(context, sheet.body, "delete", "Delete", layer.uses > 0 ? layer.uses + " обекта" : "",
      layer.canDelete(), () -> { layer.flags |= LayerEditor.DELETED; sheet.dialog.dismiss(); changed.run(); });
    divider(sheet.body);
    action(context, sheet.body, "layers", layer.has(LayerEditor.FROZEN) ? "Размрази" : "Замрази", "", !current, () -> {
      layer.toggle(LayerEditor.FROZEN); sheet.dialog.dismiss(); changed.run();
    });
    // The trail shows the current state of the PLOT flag, and tapping toggles it.
    action(context, sheet.body, "properties", "Печат", layer.has(LayerEditor.PLOT)
      ? "Включен" : "Изключен", true, () -> { layer.toggle(LayerEditor.PLOT); sheet.dialog.dismiss(); changed.run(); });
    action(context, sheet.body, "views", "Замразен в нов viewport", layer.has(LayerEditor.NEW_VIEWPORT)
      ? "Да" : "Не", true, () -> { layer.toggle(LayerEditor.NEW_VIEWPORT); sheet.dialog.dismiss(); changed.run(); });
    sheet.show();
  }

  /**
   * Bottom-docked Dialog three quarters of the screen high, with a back header and a scrolling
   * body that callers fill before calling show.
   */
  static final class Sheet {
    final Context c; final Dialog dialog; final LinearLayout root, body;
    Sheet(Context context, String title) { this(context, title, false); }
    /**
     * keepTitle marks the title so localization leaves it as is, e.g. a layer name; the theme's
     * dark flag chooses the dark or light Material dialog theme.
     */
    Sheet(Context context, String title, boolean keepTitle) {
      this.c = context;
      dialog = new Dialog(context, AppTheme.current(context).dark
        ? android.R.style.Theme_Material_NoActionBar
        : android.R.style.Theme_Material_Light_NoActionBar);
      root = vertical(context); root.setBackgroundColor(bg(context));
      LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
      ImageButton back = icon(context, "back", "Назад"); header.addView(back, new LinearLayout.LayoutParams(dp(context, 52), dp(context, 64)));
      TextView text = label(context, title, 21);
      if (keepTitle) I18n.keep(text);
      header.addView(text, new LinearLayout.LayoutParams(0, dp(context, 64), 1));
      root.addView(header); divider(root);
      ScrollView scroll = new ScrollView(context);
      scroll.setTag("panel.scroll"); scroll.setClipToPadding(false);
      // Bottom padding with clipToPadding off lets the last rows scroll clear of the screen edge.
      scroll.setPadding(0, 0, 0, dp(context, 48)); body = vertical(context);
      scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
      // Pads the root by the side and bottom system insets; the top is left at 0 because the
      // window sits at the bottom.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        root.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
        return insets;
      });
      dialog.setContentView(root); back.setOnClickListener(v -> dialog.dismiss());
    }
    /**
     * Localizes the finished view tree, records the dialog in sheets, then shows it. The window is
     * styled after show, and this is skipped if there is no window.
     */
    void show() {
      I18n.localize(root); track(dialog); dialog.show();
      Window window = dialog.getWindow();
      if (window == null) return; window.setBackgroundDrawable(new ColorDrawable(bg(c)));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.55f);
      window.setGravity(Gravity.BOTTOM);
      // Height is three quarters of the screen height in integer math, e.g. 2400 px gives 1800 px.
      window.setLayout(-1, c.getResources().getDisplayMetrics().heightPixels * 3 / 4);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

  /**
   * Full-screen focusable popup with a header, an optional tab strip, a scrolling body and a
   * footer. It is shown from the constructor, so later changes to body and footer appear in the
   * open panel.
   */
  static final class Menu {
    final Context c; final LinearLayout root, body, footer; final PopupWindow popup;
    Menu(View anchor, String title, int activePanel, Navigation navigation) {
      c = anchor.getContext(); SettingsStyle style = new SettingsStyle(c);
      root = vertical(c); root.setBackgroundColor(style.page);
      LinearLayout header = new LinearLayout(c); header.setGravity(Gravity.CENTER_VERTICAL);
      ImageButton close = icon(c, "close",
        I18n.t(c, "Затвори панела"));
      close.setTag("panel.close");
      style.toolbar(header, title, close);
      root.addView(header); if (navigation != null) addTabs(root, activePanel, navigation);
      divider(root); ScrollView scroll = new ScrollView(c);
      scroll.setTag("panel.scroll"); scroll.setClipToPadding(false);
      scroll.setPadding(0, 0, 0, dp(c, 48));
      body = vertical(c); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
      WindowInsets anchorInsets = anchor.getRootWindowInsets();
      Rect display = new Rect(); anchor.getWindowVisibleDisplayFrame(display);
      // The starting top padding is the larger of the visible frame's top and the status bar
      // inset, so the header stays clear of the status bar before any insets arrive.
      int baseTop = Math.max(display.top, anchorInsets == null ? 0 : anchorInsets.getSystemWindowInsetTop());
      int baseBottom = anchorInsets == null ? 0 : anchorInsets.getSystemWindowInsetBottom();
      root.setPadding(0, baseTop, 0, baseBottom);
      // Each insets pass only ever grows padding beyond the starting values; on API 28 and above
      // the display cutout's safe insets raise each side further.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        int top = Math.max(baseTop, insets.getSystemWindowInsetTop());
        int bottom = Math.max(baseBottom, insets.getSystemWindowInsetBottom());
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
          top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
          bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
          left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
          right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight()); }
        root.setPadding(left, top, right, bottom); return insets;
      });
      footer = new LinearLayout(c); footer.setBackgroundColor(style.page); root.addView(footer);
      // Posted so localization runs after the caller has finished adding rows to body, which
      // happens after this constructor returns.
      root.post(() -> I18n.localize(root));
      // -1 by -1 makes the popup fill the screen; true makes it focusable, so it takes key input
      // and the back key.
      popup = new PopupWindow(root, -1, -1, true); popup.setAttachedInDecor(true);
      if (Build.VERSION.SDK_INT >= 29) popup.setIsClippedToScreen(true);
      popup.setBackgroundDrawable(new ColorDrawable(style.page));
      popup.setOutsideTouchable(false); popup.setElevation(dp(c, 12));
      popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
      // Shows at the bottom of the anchor's window, then asks for insets again so the listener
      // above runs against the shown popup.
      close.setOnClickListener(v -> popup.dismiss()); popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
      root.requestApplyInsets();
    }
    /**
     * Adds an equal-width footer button; each button after the first gets an 8 dp start margin.
     * The tag includes the button text.
     */
    void button(String text, Runnable action) {
      SettingsStyle style = new SettingsStyle(c);
      footer.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 12));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
      if (footer.getChildCount() > 0) params.setMarginStart(dp(c, 8));
      footer.addView(style.action(text, "panel.action." + text, true, action), params);
    }
  }

  /**
   * Receives an array of layer names.
   */
  interface LayerAction { void apply(String[] names); }

  static final class LayersPage extends CompactLayersPage {
    LayersPage(View anchor, DrawingData data, LayerAction action, Navigation navigation) {
      super(anchor, data, action, navigation); }
  }

  static PopupWindow layers(View anchor, DrawingData data, LayerAction action,
      Navigation navigation) {
    return new LayersPage(anchor, data, action, navigation).menu.popup;
  }

  static PopupWindow layers(View anchor, DrawingData data, LayerAction action,
      Navigation navigation, Map<String, Integer> selectedCounts) {
    LayersPage page = new LayersPage(anchor, data, action, navigation);
    // Gives the page per-layer counts, keyed by name, before the popup is returned.
    page.setSelectedCounts(selectedCounts);
    return page.menu.popup;
  }

  /**
   * Edits a copy of the snap settings, so the caller sees changes only when the done button passes
   * the copy on; closing any other way discards them.
   */
  static PopupWindow snaps(View anchor, SnapSettings initial, Consumer<SnapSettings> changed) {
    Menu menu = new Menu(anchor, "Object Snap", -1, null);
    SnapSettings working = initial.copy();
    Switch enabled = new Switch(menu.c); enabled.setText("Object Snap");
    enabled.setTextSize(18); enabled.setTextColor(ink(menu.c));
    enabled.setPadding(dp(menu.c, 22), dp(menu.c, 18), dp(menu.c, 22), dp(menu.c, 18));
    enabled.setChecked(working.enabled); menu.body.addView(enabled);
    TextView hint = label(menu.c, "Избраните снапове действат в режим Select. В Pan са изключени.", 14);
    hint.setPadding(dp(menu.c, 22), dp(menu.c, 12), dp(menu.c, 22), dp(menu.c, 16));
    menu.body.addView(hint); divider(menu.body);
    ArrayList<CheckBox> boxes = new ArrayList<>();
    for (int index = 0; index < SnapSettings.TYPES.length; index++) {
      int type = SnapSettings.TYPES[index]; CheckBox box = new CheckBox(menu.c);
      box.setText(SnapSettings.NAMES[index]); box.setTextSize(16); box.setTextColor(ink(menu.c));
      box.setButtonTintList(ColorStateList.valueOf(accent(menu.c)));
      box.setPadding(dp(menu.c, 22), dp(menu.c, 12), dp(menu.c, 22), dp(menu.c, 12));
      // Each box is checked when its type bit is set in the mask, and it is disabled while
      // snapping as a whole is off.
      box.setChecked((working.mask & type) != 0); box.setEnabled(working.enabled);
      // Sets or clears this type's bit: with mask 0b0101 and type 0b0010, checking gives 0b0111
      // and unchecking again gives 0b0101.
      box.setOnCheckedChangeListener((ignored, checked) -> working.mask = checked
        ? working.mask | type : working.mask & ~type);
      boxes.add(box); menu.body.addView(box); divider(menu.body);
    }
    // The master switch only enables or disables the boxes; it leaves the mask unchanged.
    enabled.setOnCheckedChangeListener((ignored, checked) -> {
      working.enabled = checked; for (CheckBox box : boxes) box.setEnabled(checked);
    });
    TextView note = label(menu.c, "Перпендикулярът използва последната прихваната точка за опора.", 13);
    note.setPadding(dp(menu.c, 22), dp(menu.c, 18), dp(menu.c, 22), dp(menu.c, 18));
    menu.body.addView(note);
    // Setting each box fires its listener, so the mask is updated through the same path as a
    // manual tap; this also works while the boxes are disabled.
    menu.button("Всички", () -> { for (CheckBox box : boxes) box.setChecked(true); });
    menu.button("Нито един", () -> { for (CheckBox box : boxes) box.setChecked(false); });
    menu.button("Готово", () -> { menu.popup.dismiss(); changed.accept(working); });
    return menu.popup;
  }
}
