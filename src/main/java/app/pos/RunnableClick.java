/*
 * Click listener that runs its stored Runnable on every click. Every kind value, including
 * unlisted ones, takes that same path.
 */
package app.pos;

import android.view.View;

public final class RunnableClick implements View.OnClickListener { @Override public final void onClick(View view) { switch(kind){ case 0: { action.run(); break; } case 1: { action.run(); break; } case 2: { action.run(); break; } case 3: { action.run(); break; } case 4: { action.run(); break; } case 5: { action.run(); break; } case 6: { action.run(); break; } default: { action.run(); break; } } } public final int kind; public final Runnable action;public RunnableClick(Runnable a,int k){kind=k;action=a;}}
