// Stand-in for the data-binding runtime's generated long-click listener (OnLongClickListener) as
// the app's bundled, shortened build names it (android.databinding.b.a.b).
package android.databinding.b.a;

import android.view.View;

/**
 * A long-click listener that hands each long click to a binding, which decides whether it is
 * consumed. This build's constructor takes no source id, so the binding is always told 0.
 */
public final class b implements View.OnLongClickListener {

    /**
     * What a binding implements to receive the long clicks.
     */
    public interface a_2 {
        boolean _internalCallbackOnLongClick(int sourceId, View view);
    }

    private final a_2 listener;

    public b(a_2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener._internalCallbackOnLongClick(0, view);
    }
}
