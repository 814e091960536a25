// Stand-in for the support library's Snackbar: a view added at the bottom of the activity's content frame
// (found from the given view), removed on dismiss or after its duration.
package android.support.design.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final View view;
    private final int duration;
    private final List<Callback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> dismiss(2);

    private Snackbar(View anchor, CharSequence text, int duration) {
        parent = findParent(anchor);
        view = LayoutInflater.from(anchor.getContext()).inflate(R.layout.design_layout_snackbar, parent, false);
        ((TextView) view.findViewById(R.id.snackbar_text)).setText(text);
        this.duration = duration;
    }

    /** The content frame above the view, else the outermost frame layout on the way up. */
    private static ViewGroup findParent(View view) {
        // Only frame layouts count here. The support library's Snackbar stops at the first
        // CoordinatorLayout on the way up, so under one the view lands elsewhere than in this
        // stub.
        ViewGroup fallback = null;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content)
                    return (ViewGroup) v;
                fallback = (ViewGroup) v;
            }
        }
        return fallback;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(view, text, duration);
    }

    public View getView() {
        return view;
    }

    public Snackbar addCallback(Callback callback) {
        callbacks.add(callback);
        return this;
    }

    public void show() {
        if (view.getParent() != null)
            return;
        parent.addView(view);
        handler.post(() -> {
            if (view.getParent() == null)
                return;
            for (Callback callback : new ArrayList<>(callbacks))
                callback.onShown(this);
            if (duration != LENGTH_INDEFINITE)
                handler.postDelayed(timeout, duration > 0 ? duration : duration == LENGTH_SHORT ? 1500 : 2750);
        });
    }

    public void dismiss() {
        dismiss(3);
    }

    private void dismiss(int event) {
        if (view.getParent() == null)
            return;
        handler.removeCallbacks(timeout);
        parent.removeView(view);
        for (Callback callback : new ArrayList<>(callbacks))
            callback.onDismissed(this, event);
    }

    public abstract static class Callback {
        public void onShown(Snackbar snackbar) {
        }

        public void onDismissed(Snackbar snackbar, int event) {
        }
    }
}
