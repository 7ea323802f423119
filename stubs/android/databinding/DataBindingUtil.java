// Stand-in for the data-binding runtime's DataBindingUtil.
package android.databinding;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

public final class DataBindingUtil {

    private DataBindingUtil() {
    }

    /**
     * The default binding component. None is set, so this is null.
     */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    /**
     * Inflates a layout and binds its root to the layout's binding class.
     *
     * @param inflater         inflater to use
     * @param layoutId         the layout, e.g. R.layout.foo_bar, whose binding class is
     *                         {@code <package>.databinding.FooBarBinding}
     * @param parent           parent for the layout parameters, may be null
     * @param attachToParent   whether the inflated root is added to parent
     * @param bindingComponent component handed to the binding
     * @return the binding of the inflated root
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        final boolean attach = parent != null && attachToParent;
        final int childrenBefore = attach ? parent.getChildCount() : 0;
        View root = inflater.inflate(layoutId, parent, attach);
        if (attach) {
            // inflate returned the parent; the layout's root is the child it added.
            root = parent.getChildAt(childrenBefore);
        }
        final Resources res = inflater.getContext().getResources();
        final String className = res.getResourcePackageName(layoutId) + ".databinding."
                + bindingClassName(res.getResourceEntryName(layoutId));
        try {
            return (T) Class.forName(className)
                    .getMethod("bind", View.class, DataBindingComponent.class)
                    .invoke(null, root, bindingComponent);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no binding class " + className + " for layout " + layoutId, e);
        }
    }

    /**
     * "group_list_item_02" becomes "GroupListItem02Binding".
     */
    private static String bindingClassName(String layoutName) {
        final StringBuilder name = new StringBuilder();
        for (String part : layoutName.split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return name.append("Binding").toString();
    }
}
