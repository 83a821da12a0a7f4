/*
 * Copies an edited field's text into one MainActivity keyword and re-renders the matching list,
 * chosen by an action code. Code 0 filters orders at once, 1 sets the product keyword and
 * schedules a debounced dispatch, and any other code sets the analysis keyword and returns the
 * report list to its first page. Only afterTextChanged acts.
 */
package app.pos;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import com.jalvalin.pos.MainActivity;

public final class InputTextWatcher implements TextWatcher {
    public final int action;
    public final MainActivity activity;

    public InputTextWatcher(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    private final void ignoreChangeFirst(CharSequence text, int start, int count, int after) {
    }

    private final void ignoreChangeSecond(CharSequence text, int start, int count, int after) {
    }

    private final void ignoreChangeThird(CharSequence text, int start, int count, int after) {
    }

    private final void ignoreChangeFourth(CharSequence text, int start, int count, int after) {
    }

    private final void ignoreChangeFifth(CharSequence text, int start, int count, int after) {
    }

    private final void ignoreChangeSixth(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        switch (this.action) {
        }
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (this.action) {
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.action) {
            default: {
                String text = editable.toString();
                MainActivity activity = this.activity;
                activity.analysisKeyword = text;
                // Paging restarts at 0 each time the keyword changes, before the list is rendered
                // again.
                activity.currentPage = 0;
                activity.renderProductsReportList();
                return;
            }
            case 1:
                String notesText = editable.toString();
                MainActivity activity = this.activity;
                activity.productKeyword = notesText;
                DispatchRunnable suspendRunnable = activity.dispatchTask;
                Handler handler = activity.mainHandler;
                // Debounce: each edit cancels the pending DispatchRunnable and schedules a new one
                // 160 ms later. Typing four letters quickly therefore leaves only the last one to
                // run, 160 ms after the final key.
                if (suspendRunnable != null) {
                    handler.removeCallbacks(suspendRunnable);
                }
                activity.dispatchTask = new DispatchRunnable(2, this);
                handler.postDelayed(activity.dispatchTask, 160L);
                return;
            case 0:
        }
        // Action 0 arrives here, and the order filter runs on every edit with no debounce.
        String keywordText = editable.toString();
        MainActivity activity = this.activity;
        activity.orderKeyword = keywordText;
        activity.renderOrders();
    }
}
