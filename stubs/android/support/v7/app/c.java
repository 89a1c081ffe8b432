package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the shrunk support-library name of {@link AlertDialog}, which the station code
 * calls; no class of this name can be had. It is a real AlertDialog, and its nested {@link a}
 * stands in for AlertDialog.Builder with only the calls that the code makes.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** AlertDialog.Builder under its shrunk name; the one-letter methods are the calls made. */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** A setter whose constant argument was removed; it leaves the dialog as it is. */
        public a a() {
            return this;
        }

        /** setMessage. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** setView. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener). */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener). */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** setOnCancelListener. */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** create. */
        public c b() {
            return dialog;
        }
    }
}
