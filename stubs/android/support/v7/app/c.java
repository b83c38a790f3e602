// Stand-in for the Android support library's AlertDialog and its Builder, under the shortened
// names the app calls (android.support.v7.app.c and c.a; not served by any registry here).
// The dialog is built on android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /**
     * The dialog's parameters, as the builder's field a holds them.
     */
    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            this.a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            this.a = new Params(context);
        }

        public a a(View view) {
            this.a.view = view;
            return this;
        }

        public a b(CharSequence message) {
            this.a.message = message;
            return this;
        }

        /**
         * The positive (OK) button and its listener.
         */
        public a a(DialogInterface.OnClickListener listener) {
            this.a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.a.cancelListener = listener;
            return this;
        }

        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.a.a);
            if (this.a.f != null) {
                builder.setTitle(this.a.f);
            }
            if (this.a.message != null) {
                builder.setMessage(this.a.message);
            }
            if (this.a.view != null) {
                builder.setView(this.a.view);
            }
            builder.setPositiveButton(android.R.string.ok, this.a.positiveListener);
            if (this.a.k != null) {
                builder.setNegativeButton(this.a.k, this.a.l);
            }
            builder.setOnCancelListener(this.a.cancelListener);
            return builder.create();
        }
    }
}
