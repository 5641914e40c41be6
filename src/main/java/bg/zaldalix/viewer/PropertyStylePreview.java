/*
 * Builds a small card that previews the colour, linetype and lineweight shared by the selected
 * drawing objects, or by a map of property values when no selected object can be read. resolve
 * merges one Style per selected object and sets a property's mixed flag once two objects disagree.
 * The constructor then adds a Sample line and one label row per property from that Style. Swatch
 * and Sample read the same Style and fall back to a neutral drawing or text when a value is
 * missing or mixed. Values set to ByLayer are looked up in the drawing's per-layer arrays by layer
 * name.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Local appearance preview for line properties. */
final class PropertyStylePreview extends LinearLayout {
	/**
	 * Resolved once in the constructor and shared with the Swatch and Sample views, which read it
	 * on each draw.
	 */
	final Style style;

	/**
	 * A null field means the value is unknown or not set. A true mixed flag takes precedence over
	 * whatever value is held for that property.
	 */
	static final class Style {
		String type;
		Double weight;
		Integer color;
		boolean mixedColor;
		boolean mixedWeight;
		boolean mixedType;
		boolean mixed() { return mixedColor || mixedWeight || mixedType; }
	}

	PropertyStylePreview(Context context, DrawingData data,
			BitSet selected, Map<String, String> global) {
		super(context);
		setOrientation(VERTICAL);
		setTag("properties.appearance");
		style = resolve(data, selected, global);
		GradientDrawable box = new GradientDrawable();
		box.setColor(ViewerMenus.surface(context));
		box.setCornerRadius(dp(8));
		box.setStroke(dp(1), AppTheme.current(context).line);
		setBackground(box);
		setPadding(dp(12), dp(10), dp(12), dp(10));

		TextView title = ViewerMenus.label(context, "Appearance preview", 15);
		title.setTypeface(null, Typeface.BOLD);
		addView(title, new LayoutParams(-1, dp(30)));

		View sample = new Sample(context, style);
		sample.setTag("properties.line.sample");
		sample.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		addView(sample, new LayoutParams(-1, dp(64)));

		// The colour is shown as six hex digits with any alpha dropped, so 0xFF8000 prints as
		// #FF8000.
		row("Color", style.mixedColor ? mixed(context) : style.color == null ? "—"
				: String.format(Locale.ROOT, "#%06X", style.color & 0xffffff), true);
		row("Linetype", style.mixedType ? mixed(context)
				: style.type == null ? "—" : style.type, false);
		// A negative weight is the default marker set by one and reads as Default; otherwise a
		// weight of 0.25 prints as "0.25 mm".
		row("Lineweight", style.mixedWeight ? mixed(context)
				: style.weight == null ? "—" : style.weight < 0
				? I18n.t(context, "Default") : String.format(Locale.ROOT, "%.2f mm", style.weight),
				false);
	}

	private int dp(int value) { return ViewerMenus.dp(getContext(), value); }

	private static String mixed(Context context) {
		return I18n.t(context, "Различни стойности");
	}

	/**
	 * Adds a label and value line. Only the colour row passes swatch, which puts a Swatch before
	 * the value text; the value's tag is built from the lowercased name.
	 */
	private void row(String name, String value, boolean swatch) {
		Context context = getContext();
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(ViewerMenus.label(context, name, 13),
				new LayoutParams(0, dp(38), 1));
		if (swatch) {
			View color = new Swatch(context, style);
			color.setTag("properties.color.swatch");
			LayoutParams p = new LayoutParams(dp(22), dp(22));
			p.setMarginEnd(dp(8));
			row.addView(color, p);
		}
		TextView text = ViewerMenus.label(context, value, 13);
		I18n.keep(text);
		text.setTag("properties.appearance." + name.toLowerCase(Locale.ROOT));
		text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		text.setMaxLines(2);
		row.addView(text, new LayoutParams(0, -2, 1.6f));
		addView(row);
	}

	/** Combines the appearance of the selected objects; without a selection
	 * the given property values are used. */
	static Style resolve(DrawingData data, BitSet selected, Map<String, String> global) {
		// Maps layer names to their index in the drawing's layer arrays; if two layers share a
		// name, the later index wins.
		HashMap<String, Integer> layers = new HashMap<String, Integer>();
		if (data != null) {
			for (int i = 0; i < data.layerNames.length; ++i) {
				layers.put(data.layerNames[i], i);
			}
		}
		Style resolved = null;
		if (data != null) {
			for (int object = selected.nextSetBit(0);
					object >= 0; object = selected.nextSetBit(object + 1)) {
				// Set bits beyond the object array are skipped rather than read.
				if (object >= data.objects.length) continue;
				Style next = one(SelectionSet.properties(data.objects[object]), data, layers);
				// The first object's Style becomes the result and is then updated in place. The
				// mixed flags are sticky: once objects A and B differ in colour, a third object
				// matching A still leaves colour mixed.
				if (resolved == null) resolved = next;
				else {
					resolved.mixedColor |= next.mixedColor
							|| !Objects.equals(resolved.color, next.color);
					resolved.mixedWeight |= next.mixedWeight
							|| !equalWeight(resolved.weight, next.weight);
					resolved.mixedType |= next.mixedType
							|| !equalType(resolved.type, next.type);
				}
			}
		}
		// Missing drawing data, no set bits or only out-of-range bits all fall back to the given
		// property values.
		if (resolved == null) return one(global, data, layers);
		return resolved;
	}

	private static boolean equalWeight(Double a, Double b) {
		if (a == null) return b == null;
		// Weights within one millionth are treated as equal, so 0.25 and 0.2500001 do not mark
		// lineweight as mixed.
		return b != null && Math.abs(a - b) < .000001;
	}

	private static boolean equalType(String a, String b) {
		return a == null ? b == null : b != null && a.equalsIgnoreCase(b);
	}

	/**
	 * Turns one object's property strings into a Style and resolves ByLayer values through the
	 * layer named by "Layer". An unknown layer name leaves those values null.
	 */
	private static Style one(Map<String, String> values, DrawingData data,
			Map<String, Integer> layers) {
		Style out = new Style();
		String color = values.get("Color");
		String weight = values.get("Lineweight");
		String type = values.get("Linetype");
		Integer layer = layers.get(values.get("Layer"));
		out.mixedColor = mixed(color);
		out.mixedWeight = mixed(weight);
		out.mixedType = mixed(type);
		// Only a # followed by one to six hex digits is parsed, so "#FF0000" gives 0xFF0000; a
		// named colour other than ByLayer leaves colour null.
		if (color != null && color.matches("#[a-fA-F0-9]{1,6}")) {
			out.color = Integer.parseInt(color.substring(1), 16);
		} else if ((color == null || color.equalsIgnoreCase("ByLayer"))
				&& !out.mixedColor && layer != null && data != null
				&& layer < data.layerColors.length) {
			// A missing colour or ByLayer takes the layer colour. Negative values index
			// CadText.aci after -encoded - 1, so -1 looks up 0.
			int encoded = data.layerColors[layer];
			out.color = encoded < 0 ? CadText.aci(-encoded - 1) : encoded;
		}
		if (weight != null && !out.mixedWeight) {
			if (weight.equalsIgnoreCase("ByLayer")) {
				if (layer != null && data != null && layer < data.layerWeights.length) {
					out.weight = (double) data.layerWeights[layer];
				}
			} else if (weight.equalsIgnoreCase("Default")
					|| weight.equals("По подразбиране")) {
				// -1.0 marks the default weight. The rows show it as Default, and Sample draws it
				// one density-independent pixel wide.
				out.weight = -1.0;
			} else {
				try {
					// A trailing unit is stripped, so "0.35 mm" parses to 0.35. Negative or
					// non-finite results are dropped, just like unreadable text.
					double parsed = Double.parseDouble(weight.replace("mm", "").trim());
					if (Double.isFinite(parsed) && parsed >= 0) out.weight = parsed;
				} catch (NumberFormatException ignored) {
					// An unreadable weight leaves the preview without one.
				}
			}
		}
		// An empty linetype is treated like a missing one.
		if (type != null && !type.isEmpty() && !out.mixedType) {
			if (type.equalsIgnoreCase("ByLayer")) {
				if (layer != null && data != null && layer < data.layerTypes.length) {
					out.type = data.layerTypes[layer];
				}
			} else {
				out.type = type;
			}
		}
		return out;
	}

	/**
	 * Recognises either of the two marker strings that the property values use for a mixed
	 * selection.
	 */
	private static boolean mixed(String value) {
		return "Различни стойности".equals(value) || "Mixed values".equals(value);
	}

	static final class Swatch extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Style style;
		Swatch(Context context, Style style) {
			super(context);
			this.style = style;
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		/**
		 * With no colour or a mixed colour, the swatch is a grey square split by a lighter
		 * upper-left triangle. Otherwise the colour is drawn opaque, one pixel inside the border.
		 */
		@Override protected void onDraw(Canvas canvas) {
			paint.setStyle(Paint.Style.FILL);
			if (style.color == null || style.mixedColor) {
				paint.setColor(0xffaaaaaa);
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				paint.setColor(0xffeeeeee);
				Path path = new Path();
				path.moveTo(0, 0);
				path.lineTo(getWidth(), 0);
				path.lineTo(0, getHeight());
				path.close();
				canvas.drawPath(path, paint);
			} else {
				paint.setColor(0xff000000 | style.color);
				canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(ViewerMenus.muted(getContext()));
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
			// The shared Paint is reset to fill so the next draw starts in the state it expects.
			paint.setStyle(Paint.Style.FILL);
		}
	}

	static final class Sample extends View {
		final Style style;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Sample(Context context, Style style) { super(context); this.style = style; }
		@Override protected void onDraw(Canvas canvas) {
			float density = getResources().getDisplayMetrics().density;
			// The grey sheet is inset 4 dp at top and bottom, giving the line the same neutral
			// background in either theme.
			RectF sheet = new RectF(0, 4 * density, getWidth(), getHeight() - 4 * density);
			paint.setColor(0xffa5abb1);
			canvas.drawRoundRect(sheet, 6 * density, 6 * density, paint);
			// When the style is mixed, lacks a colour or linetype, or names a pattern the preview
			// cannot draw, a text label replaces the line: the mixed marker, a dash, or the
			// linetype name.
			if (style.mixed() || style.color == null || style.type == null
					|| !supported(style.type)) {
				paint.setColor(0xff202832);
				paint.setTextSize(13 * density);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(style.mixed() ? mixed(getContext())
						: style.type == null ? "—" : style.type,
						getWidth() / 2f, getHeight() / 2f + 4 * density, paint);
				return;
			}
			paint.setColor(0xff000000 | style.color);
			// At density 2, a 0.5 mm weight gives 0.5 * 4 * 2 = 4 px. A 0.1 mm weight gives 0.8 px
			// and is raised to 2 px, and 5 mm gives 40 px and is capped at 24 px.
			paint.setStrokeCap(Paint.Cap.BUTT);
			// Millimetres scaled to pixels, kept between 1 dp and 12 dp.
			paint.setStrokeWidth(style.weight == null || style.weight < 0
					? density : Math.max(density, Math.min(12f * density,
					(float) (style.weight * 4f * density))));
			// LayerEditor.pattern picks a row of dash and gap lengths in dp, where 0 is the solid
			// row. At density 3, the row {12,8} becomes a 36 px dash and a 24 px gap.
			int n = LayerEditor.pattern(style.type);
			float[][] pattern = {
				new float[0], new float[]{12,8}, new float[]{6,6},
				new float[]{20,6,2,6}, new float[]{12,4,2,6}, new float[]{2,6}
			};
			if (n > 0) {
				float[] scaled = pattern[n].clone();
				for (int i = 0; i < scaled.length; ++i) scaled[i] *= density;
				paint.setPathEffect(new DashPathEffect(scaled, 0));
			} else paint.setPathEffect(null);
			canvas.drawLine(14 * density, getHeight() / 2f,
					getWidth() - 14 * density, getHeight() / 2f, paint);
			// The path effect is cleared after drawing so the paint carries no dash into the next
			// draw.
			paint.setPathEffect(null);
		}
		/**
		 * Continuous and Solid draw as a plain line; any other name must map to a positive pattern
		 * index to be previewed.
		 */
		private static boolean supported(String type) {
			return type.equalsIgnoreCase("Continuous") || type.equalsIgnoreCase("Solid")
					|| LayerEditor.pattern(type) > 0;
		}
	}
}
