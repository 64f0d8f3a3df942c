// Stand-in for the support library's AlertDialog: the platform AlertDialog, built by a Builder that
// keeps the support names (a(int) title, b(String) message, a/b(OnClickListener) positive/negative
// button with the platform's OK/Cancel labels).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, message;
        private View view;
        private DialogInterface.OnClickListener positive, negative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder b(String message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null)
                dialog.setTitle(title);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            if (positive != null)
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            if (negative != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
