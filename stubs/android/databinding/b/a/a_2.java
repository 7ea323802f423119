// Stand-in for the data-binding runtime's generated click listener (OnClickListener) as the app's
// bundled, shortened build names it (android.databinding.b.a.a_2).
package android.databinding.b.a;

import android.view.View;

/**
 * A click listener that hands each click to a binding. This build's constructor takes no source
 * id, so the binding is always told 0.
 */
public final class a_2 implements View.OnClickListener {

    /**
     * What a binding implements to receive the clicks.
     */
    public interface a_3 {
        void _internalCallbackOnClick(int sourceId, View view);
    }

    private final a_3 listener;

    public a_2(a_3 listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener._internalCallbackOnClick(0, view);
    }
}
