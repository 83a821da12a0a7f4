/*
 * Keeps one app-wide typeface in static fields and applies it to every registered view tree.
 * register attaches a ViewLayoutListener to a root and applies the font at once. setGlobalTypeface
 * stores a font, builds its four style variants and reapplies it to all registered roots.
 * applyFont maps a request to a bundled font id or "system" and applies a cached or system font
 * directly. Otherwise it shows the system font, sets loading and queues a ScanTask with a snapshot
 * of the request; onChanged runs after each change.
 */
package app.pos;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FontManager {
    public final Context context;
    public final OrderApi config;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<String, Typeface> fontsByName = new HashMap<>();
    /**
     * Indexed by Typeface style bits: NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3. All entries are
     * null while the system font is in use.
     */
    public static final Typeface[] typefacesByStyle = new Typeface[4];
    public static Typeface currentTypeface;
    public static final WeakHashMap<View, ViewLayoutListener> viewListeners = new WeakHashMap<>();
    /**
     * Holds the typeface each TextView had before it was first touched, so the system font can be
     * restored; weak keys let discarded views drop out.
     */
    public static final WeakHashMap<TextView, Typeface> originalTypefaces = new WeakHashMap<>();
    public final SyncCursor state = new SyncCursor();
    public MainActionTask onChanged;
    public boolean loading;
    public boolean loadFailed;
    public boolean released;
    public long loadDeadline;

    public FontManager(MainActivity a) {
        this.context = a.getApplicationContext();
        this.config = new OrderApi();
        // Because setGlobalTypeface is static, constructing a manager resets the font for all
        // registered views.
        state.token = ""; state.fontId = "system";
        setGlobalTypeface(null);
    }

    public static void applyTypeface(TextView text) {
        if (text instanceof Button && !(text instanceof CompoundButton)) UiStyle.centerText(text);
        Typeface current = text.getTypeface();
        if (!originalTypefaces.containsKey(text)) originalTypefaces.put(text, current);
        // Example: a bold TextView has style 1 and gets typefacesByStyle[1]. With no global font
        // it gets its recorded original rebuilt in bold.
        int style = current == null ? Typeface.NORMAL : current.getStyle();
        Typeface target = currentTypeface == null
                ? Typeface.create(originalTypefaces.get(text), style)
                : typefacesByStyle[style & 3];
        if (current != target && (current == null || !current.equals(target))) text.setTypeface(target);
    }

    public static void applyToTree(View view) {
        if (view == null) return;
        if (view instanceof TextView) applyTypeface((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyToTree(group.getChildAt(i));
        }
    }

    public static void setGlobalTypeface(Typeface typeface) {
        currentTypeface = typeface;
        for (int i = 0; i < typefacesByStyle.length; i++) {
            typefacesByStyle[i] = typeface == null ? null : Typeface.create(typeface, i);
        }
        for (View view : new ArrayList<>(viewListeners.keySet())) applyToTree(view);
    }

    public static void register(View root) {
        if (root == null) return;
        if (!viewListeners.containsKey(root)) {
            // The listener holds the root only weakly, so it does not keep its own WeakHashMap key
            // alive.
            WeakReference<View> rootReference = new WeakReference<>(root);
            ViewLayoutListener listener = new ViewLayoutListener(rootReference);
            viewListeners.put(root, listener);
            root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
        applyToTree(root);
    }

    public final void applyFont(String token, String fontName) {
        if (released) return;
        // Only the bundled fonts are accepted; anything else falls back to the system font.
        String selected;
        switch (fontName == null ? "" : fontName) {
            case "kingnam-maiyuan":
            case "chill-round":
            case "wenkai-gb":
                selected = fontName;
                break;
            default:
                selected = "system";
                break;
        }
        // A repeat request for the same token and font is ignored unless a failed load has
        // passed loadDeadline.
        if (state.token.equals(token == null ? "" : token) && state.fontId.equals(selected)
                && (loading || !loadFailed || SystemClock.elapsedRealtime() < loadDeadline)) return;
        state.token = token == null ? "" : token;
        state.fontId = selected; final long revision = ++state.revision;
        final String tokenValue = token == null ? "" : token;
        // The snapshot is a separate object with the request's copied values, so later changes to
        // state do not alter what the queued task sees.
        SyncCursor snapshot = new SyncCursor();
        snapshot.revision = revision; snapshot.token = tokenValue; snapshot.fontId = selected;
        loadFailed = false; loading = false;
        if ("system".equals(selected)) {
            setGlobalTypeface(null); if (onChanged != null) onChanged.run(); return;
        }
        Typeface cached = fontsByName.get(selected);
        if (cached != null) {
            setGlobalTypeface(cached); if (onChanged != null) onChanged.run(); return;
        }
        // Until the load finishes, the system font is shown and loading is true. loading also
        // makes a repeated identical request return before a second task is queued.
        setGlobalTypeface(null);
        loading = true;
        if (onChanged != null) onChanged.run();
        executor.execute(new ScanTask(this, selected, snapshot, 1));
    }

    public final void reset() {
        if (released) return;
        // Increasing revision makes it differ from the revision in any snapshot already handed to
        // a ScanTask.
        state.token = ""; state.fontId = "system"; state.revision++;
        loadFailed = false; loading = false; setGlobalTypeface(null); if (onChanged != null) onChanged.run();
    }
}
