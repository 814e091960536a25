// Stand-in for the support library's obfuscated AlertDialog twin: an AlertDialog whose builder a_2 creates an l.
package android.support.v7.app;

import android.content.Context;

public class l extends AlertDialog {
    protected l(Context context, int theme) {
        super(context, theme);
    }

    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            super(context);
        }

        public a_2(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public l a() {
            return apply(new l(context, theme));
        }
    }
}
