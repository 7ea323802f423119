// Stand-in for the long-click listener that the data-binding compiler generates.
package android.databinding.generated.callback;

import android.view.View;

/**
 * A long-click listener that hands each long click to a binding, which decides whether it is
 * consumed. This build's constructor takes no source id, so the binding is always told 0.
 */
public final class OnLongClickListener implements View.OnLongClickListener {

    /**
     * What a binding implements to receive the long clicks.
     */
    public interface Listener {
        boolean _internalCallbackOnLongClick(int sourceId, View view);
    }

    private final Listener listener;

    public OnLongClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener._internalCallbackOnLongClick(0, view);
    }
}
