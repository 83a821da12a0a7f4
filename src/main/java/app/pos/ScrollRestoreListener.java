package app.pos;

import android.view.View;

/**
 * Scrolls a ScrollView back to a saved offset after its first layout pass, then removes itself,
 * so later layouts keep whatever position the user scrolled to.
 */
public final class ScrollRestoreListener implements View.OnLayoutChangeListener {
    public final int scrollY;

    public ScrollRestoreListener(int scrollY) {
        this.scrollY = scrollY;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.removeOnLayoutChangeListener(this);
        view.scrollTo(0, scrollY);
    }
}
