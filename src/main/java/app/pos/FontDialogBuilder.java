/*
 * Creates the dialog as usual, then registers its window's decor view with FontManager so its text
 * takes the app-wide typeface.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.Context;

public final class FontDialogBuilder extends AlertDialog.Builder {
    public FontDialogBuilder(Context c) { super(c); }
    @Override public final AlertDialog create() {
        AlertDialog d = super.create();
        if (d.getWindow() != null) FontManager.register(d.getWindow().getDecorView());
        return d;
    }
}
