// Stand-in for the support library's drawable lookup: hands on to Context.getDrawable.
package support.compat.res.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextDrawables {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
