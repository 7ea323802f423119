// Stand-in for the click listener that the data-binding compiler generates.
package android.databinding.generated.callback;

import android.view.View;

/**
 * A click listener that hands each click to a binding. This build's constructor takes no source
 * id, so the binding is always told 0.
 */
public final class OnClickListener implements View.OnClickListener {

    /**
     * What a binding implements to receive the clicks.
     */
    public interface Listener {
        void _internalCallbackOnClick(int sourceId, View view);
    }

    private final Listener listener;

    public OnClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener._internalCallbackOnClick(0, view);
    }
}
