/*
 * Binds every position to the single layout given at construction, with one constant binding
 * variable id whatever the position.
 */
package org.Lanrenix.AbdulrhmanMosad;

public class SingleLayoutPositionBinder implements PositionBinder {

    protected final int layoutId;

    public SingleLayoutPositionBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public int getBindingVariableId(int position) {
        return 8;
    }

    @Override
    public int getLayoutResId(int position) {
        return layoutId;
    }
}
