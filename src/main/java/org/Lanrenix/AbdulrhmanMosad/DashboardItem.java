package org.Lanrenix.AbdulrhmanMosad;

import android.content.Context;
import android.content.Intent;
import android.databinding.Observable;
import android.text.TextUtils;
import android.view.View;

/**
 * One dashboard row: a title, an optional description, an icon tinted with a primary colour, and a
 * destination intent started when the row is tapped. Its values are fixed at construction.
 */
public class DashboardItem implements Observable {
    private final CharSequence title;
    private final CharSequence description;
    private final int icon;
    private final int primaryColor;
    private final Intent destination;

    /**
     * @param title        row title
     * @param description  row description, null or empty for none
     * @param icon         drawable resource of the icon
     * @param primaryColor colour (ARGB) the icon is tinted with
     * @param destination  intent of a service or an activity of this app, started on a tap
     */
    public DashboardItem(CharSequence title, CharSequence description, int icon, int primaryColor,
            Intent destination) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.primaryColor = primaryColor;
        this.destination = destination;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    /**
     * @return true when the description has any text
     */
    public boolean getHasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public int getIcon() {
        return icon;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    /**
     * Starts the destination: as a service when it names one, otherwise as an activity.
     */
    public void onClick(View view, ItemViewHolder holder) {
        final Context context = view.getContext();
        if (context.getPackageManager().resolveService(destination, 0) != null) {
            context.startService(destination);
        } else {
            context.startActivity(destination);
        }
    }

    /**
     * Nothing is done on a long press.
     *
     * @return false, so the long press is not consumed
     */
    public boolean onLongClick(View view, ItemViewHolder holder) {
        return false;
    }

    /**
     * The values never change, so no callback is ever due and none is kept.
     */
    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
    }
}
