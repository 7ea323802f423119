package org.Lanrenix.AbdulrhmanMosad;

/**
 * Tells a list which layout to inflate for a position and under which binding variable id the
 * position's item is bound.
 */
public interface PositionBinder {

    /**
     * @return the binding variable id the item at this position is set under
     */
    int getBindingVariableId(int position);

    /**
     * @return the layout resource inflated for this position
     */
    int getLayoutResId(int position);
}
