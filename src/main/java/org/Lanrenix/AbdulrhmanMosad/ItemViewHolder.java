package org.Lanrenix.AbdulrhmanMosad;

import android.view.View;

/**
 * Holds a list row's view; the row binding hands it to the bound item with each click.
 */
public class ItemViewHolder {

    /**
     * The row's root view.
     */
    public final View itemView;

    public ItemViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
