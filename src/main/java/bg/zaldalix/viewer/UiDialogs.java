/*
 * Builds alert dialogs in the app's alert style, passing titles, messages and button labels given
 * as CharSequence through I18n.t before the stock builder sees them. Created dialogs get
 * ButtonFeedback attached to their decor view, and shown dialogs take their layout direction from
 * I18n.isRtl.
 */
package bg.zaldalix.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

final class UiDialogs extends AlertDialog.Builder {
  private final Context context;

  UiDialogs(Context context) {
    super(context, AppTheme.alertStyle(context));
    this.context = context;
  }

  @Override public AlertDialog create() {
    AlertDialog dialog = super.create();
    // The window may be null, so feedback is attached only when it exists.
    if (dialog.getWindow() != null) ButtonFeedback.watch(dialog.getWindow().getDecorView());
    return dialog;
  }

  @Override public AlertDialog.Builder setTitle(CharSequence title) {
    return super.setTitle(I18n.t(context, String.valueOf(title)));
  }

  @Override public AlertDialog.Builder setMessage(CharSequence message) {
    return super.setMessage(I18n.t(context, String.valueOf(message)));
  }

  @Override public AlertDialog.Builder setPositiveButton(CharSequence text,
      DialogInterface.OnClickListener listener) {
    return super.setPositiveButton(I18n.t(context, String.valueOf(text)), listener);
  }

  @Override public AlertDialog.Builder setNegativeButton(CharSequence text,
      DialogInterface.OnClickListener listener) {
    return super.setNegativeButton(I18n.t(context, String.valueOf(text)), listener);
  }

  @Override public AlertDialog.Builder setNeutralButton(CharSequence text,
      DialogInterface.OnClickListener listener) {
    return super.setNeutralButton(I18n.t(context, String.valueOf(text)), listener);
  }

  @Override public AlertDialog show() {
    AlertDialog dialog = super.show();
    // Direction is applied once the dialog is showing, choosing RTL or LTR from the locale check.
    if (dialog.getWindow() != null) dialog.getWindow().getDecorView()
        .setLayoutDirection(I18n.isRtl(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    return dialog;
  }
}
