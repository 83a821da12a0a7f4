/*
 * On each global layout pass, reapplies fonts to the view tree of a weakly held view, so the view
 * is not kept alive.
 */
package app.pos;

import android.view.View;

public final class ViewLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener { @Override public final void onGlobalLayout() { FontManager.applyToTree((View) viewRef.get()); } public final java.lang.ref.WeakReference viewRef;public ViewLayoutListener(java.lang.ref.WeakReference r){viewRef=r;}}
