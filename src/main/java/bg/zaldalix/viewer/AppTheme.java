/*
 * Stores the user's theme choice and turns it into a light or dark colour palette and matching
 * Material themes. Mode 0 follows the system night setting, 2 forces dark, and 1 gives light.
 * current, apply and alertStyle all derive darkness from that same check.
 */
package bg.zaldalix.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/** Persisted application UI theme and its palette. */
final class AppTheme {
  private static final String PREFERENCES = "zaldalix-ui";
  private static final String KEY = "app.theme";

  static int mode(Context context) {
    int value = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getInt(KEY, 0);
    // Stored values outside 0 to 2 are read as 0, so the theme follows the system.
    return value >= 0 && value <= 2 ? value : 0;
  }

  static void setMode(Context context, int value) {
    // Out-of-range requests are stored as 0 rather than rejected.
    if (value < 0 || value > 2) value = 0;
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit().putInt(KEY, value).apply();
  }

  static final class Palette {
    final boolean dark;
    final int bg, surface, ink, muted, line, accent, pale;
    Palette(boolean dark) {
      this.dark = dark;
      bg = dark ? 0xFF10151B : 0xFFFFFFFF;
      surface = dark ? 0xFF1C2530 : 0xFFF0F0F0;
      ink = dark ? 0xFFE7EDF4 : 0xFF3D4244;
      muted = dark ? 0xFF9DAAB9 : 0xFF747A7C;
      line = dark ? 0xFF2C3745 : 0xFFE9EBEC;
      accent = dark ? 0xFF40BCE2 : 0xFF159FCA;
      pale = dark ? 0xFF153B4B : 0xFFE5F6FA;
    }
  }

  static Palette current(Context context) {
    int mode = mode(context);
    // The night bit comes from the context's current configuration, so a system switch is seen on
    // the next call.
    boolean system = (context.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    return new Palette(mode == 2 || (mode == 0 && system));
  }

  static void apply(Activity activity) {
    // Activity.setTheme affects only views inflated afterwards, so this must run before the
    // content view is set.
    activity.setTheme(current(activity).dark
        ? android.R.style.Theme_Material_NoActionBar
        : android.R.style.Theme_Material_Light_NoActionBar);
  }

  static int alertStyle(Context context) {
    return current(context).dark
        ? android.R.style.Theme_Material_Dialog_Alert
        : android.R.style.Theme_Material_Light_Dialog_Alert;
  }
}
