package org.Lanrenix.AbdulrhmanMosad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image can be tinted on every API level.
 */
public class TintableImageView extends ImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows a drawable resource tinted with a colour list. Resource 0 clears the image.
     *
     * @param view  view to set
     * @param resId drawable resource, or 0 for none
     * @param tint  tint, or null for none
     */
    public static void setImageResourceAndTint(ImageView view, int resId, ColorStateList tint) {
        view.setImageResource(resId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setImageTintList(tint);
        } else if (tint != null) {
            view.setColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_IN);
        } else {
            view.clearColorFilter();
        }
    }
}
