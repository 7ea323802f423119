// Stand-in for the data-binding adapters' TextViewBindingAdapter as the app's bundled, shortened
// build names it (android.databinding.a.a_2).
package android.databinding.a;

import android.text.TextUtils;
import android.widget.TextView;

public final class a_2 {

    private a_2() {
    }

    /**
     * Sets the text of a view, leaving it alone when it already shows the same characters.
     */
    public static void a(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text == null ? "" : text)) {
            view.setText(text);
        }
    }
}
