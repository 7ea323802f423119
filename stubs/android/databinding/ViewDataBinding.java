// Stand-in for the data-binding runtime's ViewDataBinding (the base class of generated bindings);
// android.databinding.Observable and CallbackRegistry come from the real
// com.android.databinding:baseLibrary.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of a layout's binding: finds the layout's views, watches the observables bound to it and
 * rebinds on the main thread when they change.
 */
public abstract class ViewDataBinding implements Observable {
    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final String LAYOUT_TAG_PREFIX = "layout/";

    /**
     * Included layouts of a binding. The app's layouts include none, so it carries nothing.
     */
    public static class IncludedLayouts {
    }

    private final View mRoot;
    private final Observable[] mWatched;
    private final Observable.OnPropertyChangedCallback[] mWatchers;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            executePendingBindings();
        }
    };
    private boolean mRebindPosted;
    private CallbackRegistry<OnPropertyChangedCallback, Observable, Void> mCallbacks;

    /**
     * @param bindingComponent component supplying binding adapters (unused by the app's bindings)
     * @param root             root view of the bound layout
     * @param localFieldCount  number of observable slots the binding watches
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mWatched = new Observable[localFieldCount];
        mWatchers = new Observable.OnPropertyChangedCallback[localFieldCount];
    }

    /**
     * Finds the views of a bound layout. A view tagged {@code binding_N} goes to index N, a view
     * tagged {@code layout/<name>_N} (the root) to index N, and a view whose id is a key of
     * viewsWithIds to that key's value. Indexes nothing matched stay null.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings, IncludedLayouts includes,
            SparseIntArray viewsWithIds) {
        final Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        int index = -1;
        final Object tag = view.getTag();
        if (tag instanceof String) {
            final String text = (String) tag;
            if (text.startsWith(BINDING_TAG_PREFIX)) {
                index = parseIndex(text.substring(BINDING_TAG_PREFIX.length()));
            } else if (text.startsWith(LAYOUT_TAG_PREFIX)) {
                index = parseIndex(text.substring(text.lastIndexOf('_') + 1));
            }
        }
        if (index < 0 && view.getId() != View.NO_ID && viewsWithIds != null) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    private static int parseIndex(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Tags the root view with this binding, so the binding can be had from the view
     * ({@code (ViewDataBinding) root.getTag()}).
     */
    protected void setRootTag(View root) {
        root.setTag(this);
    }

    /**
     * @return the root view of the bound layout
     */
    public View getRoot() {
        return mRoot;
    }

    /**
     * Schedules {@link #executePendingBindings()} on the main thread; requests made before it runs
     * share one pass.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (mRebindPosted) {
                return;
            }
            mRebindPosted = true;
        }
        mMainHandler.post(mRebindRunnable);
    }

    /**
     * Brings the views up to date now if anything changed since the last pass. Call on the main
     * thread.
     */
    public void executePendingBindings() {
        synchronized (this) {
            mRebindPosted = false;
        }
        mMainHandler.removeCallbacks(mRebindRunnable);
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /**
     * Watches an observable in a slot, dropping whatever the slot watched before. A property
     * change of the observable goes to {@link #onFieldChange} and, when that returns true, causes
     * a rebind.
     *
     * @param localFieldId slot, below the constructor's localFieldCount
     * @param observable   what to watch, or null to watch nothing in the slot
     */
    protected void updateRegistration(final int localFieldId, Observable observable) {
        if (mWatched[localFieldId] == observable) {
            return;
        }
        if (mWatched[localFieldId] != null) {
            mWatched[localFieldId].removeOnPropertyChangedCallback(mWatchers[localFieldId]);
        }
        mWatched[localFieldId] = observable;
        mWatchers[localFieldId] = null;
        if (observable != null) {
            final OnPropertyChangedCallback watcher = new OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    if (onFieldChange(localFieldId, sender, propertyId)) {
                        requestRebind();
                    }
                }
            };
            mWatchers[localFieldId] = watcher;
            observable.addOnPropertyChangedCallback(watcher);
        }
    }

    @Override
    public synchronized void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        if (mCallbacks == null) {
            mCallbacks = new CallbackRegistry<>(new CallbackRegistry.NotifierCallback<OnPropertyChangedCallback,
                    Observable, Void>() {
                @Override
                public void onNotifyCallback(OnPropertyChangedCallback callback, Observable sender, int arg,
                        Void unused) {
                    callback.onPropertyChanged(sender, arg);
                }
            });
        }
        mCallbacks.add(callback);
    }

    @Override
    public synchronized void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        if (mCallbacks != null) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Tells this binding's own callbacks that one of its variables changed.
     */
    protected void notifyPropertyChanged(int fieldId) {
        final CallbackRegistry<OnPropertyChangedCallback, Observable, Void> callbacks;
        synchronized (this) {
            callbacks = mCallbacks;
        }
        if (callbacks != null) {
            callbacks.notifyCallbacks(this, fieldId, null);
        }
    }

    /**
     * Marks every view as needing a rebind and requests one.
     */
    public abstract void invalidateAll();

    /**
     * @return true when a view is out of date with the bound values
     */
    public abstract boolean hasPendingBindings();

    /**
     * Sets a layout variable by its id.
     *
     * @return false when the layout has no variable with that id
     */
    public abstract boolean setVariable(int variableId, Object value);

    /**
     * A watched observable in slot localFieldId changed property fieldId.
     *
     * @return true when the change needs a rebind
     */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /**
     * Brings the views up to date with the bound values.
     */
    protected abstract void executeBindings();
}
