/*
 * Binds a DashboardItem to a list row holding a tinted icon, a title and a description, and passes
 * clicks on the row back to the item. Setters store values, set bits in mDirtyFlags and ask for a
 * rebind, and property-change notices from the observed item set more bits through onFieldChange.
 * executeBindings takes and clears the flags under the lock and updates only the views whose mask
 * matches, so a change to one item property leaves the other views untouched. The click and
 * long-click callbacks read mItem and mHolder when the click happens, not when the row is bound.
 */
package org.Lanrenix.AbdulrhmanMosad.databinding;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.databinding.generated.callback.OnLongClickListener;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.Lanrenix.AbdulrhmanMosad.DashboardItem;
import org.Lanrenix.AbdulrhmanMosad.ItemViewHolder;
import org.Lanrenix.AbdulrhmanMosad.R;
import org.Lanrenix.AbdulrhmanMosad.TintableImageView;

public class GroupListIconDestTitleDesc02Binding extends ViewDataBinding implements OnClickListener.Listener,
        OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the guideline id to slot 4 so mapBindings finds it by id; slots 0 to 3 are found
     * through the views' tags.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private GroupListIconDestTitleDesc02Binding mDefaultLayoutBinding;
    private ItemViewHolder mHolder;
    private DashboardItem mItem;
    private int mPosition;
    /**
     * Bits: 0x1 item replaced or wholly changed, 0x2 default layout binding changed, 0x8 holder
     * replaced, 0x10 item field 2, 0x20 item field 10, 0x40 full rebind.
     */
    private long mDirtyFlags = -1;
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback1;

    public final Guideline guideline;
    public final TextView itemDescription;
    public final TintableImageView itemImage;
    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;

    static {
        sViewsWithIds.put(R.id.guideline, 4);
    }

    public GroupListIconDestTitleDesc02Binding(DataBindingComponent bindingComponent, View root) {
        // The 2 is the number of observable slots, matching local ids 0 and 1 handled in
        // onFieldChange.
        super(bindingComponent, root, 2);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.guideline = (Guideline) bindings[4];
        this.itemDescription = (TextView) bindings[3];
        // Each tag is cleared once mapBindings has located the view, since the tag was only needed
        // for that lookup.
        this.itemDescription.setTag(null);
        this.itemImage = (TintableImageView) bindings[1];
        this.itemImage.setTag(null);
        this.itemRoot = (ConstraintLayout) bindings[0];
        this.itemRoot.setTag(null);
        this.itemTitle = (TextView) bindings[2];
        this.itemTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new OnLongClickListener(this);
        mCallback1 = new OnClickListener(this);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, dropping earlier bits; 0x40 alone matches every mask in
                // executeBindings (0x71, 0x61, 0x41, 0x51, 0x40), so every view is refreshed.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Known ids are 8 item, 35 default layout binding, 14 position and 48 holder; any other id
        // returns false so the caller knows this binding does not own it.
        if (8 == variableId) {
            setItem((DashboardItem) variable);
        }
        else if (35 == variableId) {
            setDefaultLayoutBinding((GroupListIconDestTitleDesc02Binding) variable);
        }
        else if (14 == variableId) {
            // Unboxing the Integer throws NullPointerException if a null position is passed.
            setPosition((Integer) variable);
        }
        else if (48 == variableId) {
            setHolder((ItemViewHolder) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(DashboardItem item) {
        // Registers the item as observable under local id 0, which onFieldChange routes to
        // onChangeItem.
        updateRegistration(0, item);
        this.mItem = item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public DashboardItem getItem() {
        return mItem;
    }
    /**
     * Only stores the value; no dirty bit or rebind follows, so no view changes.
     */
    public void setDefaultLayoutBinding(GroupListIconDestTitleDesc02Binding defaultLayoutBinding) {
        this.mDefaultLayoutBinding = defaultLayoutBinding;
    }
    public GroupListIconDestTitleDesc02Binding getDefaultLayoutBinding() {
        return mDefaultLayoutBinding;
    }
    /**
     * Like the default layout binding, position is stored without marking anything dirty.
     */
    public void setPosition(int position) {
        this.mPosition = position;
    }
    public int getPosition() {
        return mPosition;
    }
    public void setHolder(ItemViewHolder holder) {
        this.mHolder = holder;
        synchronized(this) {
            // executeBindings tests no mask containing 0x8; the holder is read only by the click
            // callbacks, so this rebind updates no view.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(48);
        super.requestRebind();
    }
    public ItemViewHolder getHolder() {
        return mHolder;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((DashboardItem) object, fieldId);
            case 1 :
                return onChangeDefaultLayoutBinding((GroupListIconDestTitleDesc02Binding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(DashboardItem item, int fieldId) {
        // Returning true tells the framework the change matters. Example: field 10 sets 0x20,
        // which only the 0x61 visibility mask includes, so just the description's visibility is
        // refreshed.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeDefaultLayoutBinding(GroupListIconDestTitleDesc02Binding defaultLayoutBinding, int fieldId) {
        // Marks 0x2, a bit that no mask in executeBindings tests.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing together under the lock means changes arriving during this pass
            // set fresh bits for the next pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int itemIcon = 0;
        CharSequence title = null;
        int primaryColor = 0;
        CharSequence description = null;
        DashboardItem item = mItem;
        int descriptionVisibility = 0;
        boolean itemHasDescription = false;

        // 0x71 is the union of all item-dependent masks; if none is set, no item getter is called.
        if ((dirtyFlags & 0x71L) != 0) {


                // Example: invalidateAll leaves 0x40, and 0x40 & 0x61 is non-zero, so
                // hasDescription is read and visibility recomputed.
                if ((dirtyFlags & 0x61L) != 0) {
                        // With a null item, itemHasDescription stays false and the description
                        // becomes GONE.
                        if (item != null) {
                            // read item.hasDescription
                            itemHasDescription = item.getHasDescription();
                        }
                    if((dirtyFlags & 0x61L) != 0) {
                        if(itemHasDescription) {
                                dirtyFlags |= 0x100L;
                        }
                        else {
                                dirtyFlags |= 0x80L;
                        }
                    }


                        // read item.hasDescription ? View.VISIBLE : View.GONE
                        descriptionVisibility = ((itemHasDescription) ? (View.VISIBLE) : (View.GONE));
                }


                if ((dirtyFlags & 0x41L) != 0) {


                        // With a null item, title and description stay null and null is passed to
                        // both setText calls.
                        if (item != null) {
                            // read item.title
                            title = item.getTitle();
                            // read item.description
                            description = item.getDescription();
                        }
                }


                if ((dirtyFlags & 0x51L) != 0) {


                        // With a null item the icon resource and tint color both stay 0.
                        if (item != null) {
                            // read item.primaryColor
                            primaryColor = item.getPrimaryColor();
                            // read item.icon
                            itemIcon = item.getIcon();
                        }
                }
        }
        if ((dirtyFlags & 0x61L) != 0) {

            // Visibility is set only under 0x61, so a field 2 change (0x10) leaves it as it was.
            this.itemDescription.setVisibility(descriptionVisibility);
        }
        if ((dirtyFlags & 0x41L) != 0) {

            TextViewBindingAdapter.setText(this.itemDescription, description);
            TextViewBindingAdapter.setText(this.itemTitle, title);
        }
        if ((dirtyFlags & 0x51L) != 0) {

            // ColorStateList.valueOf wraps the single color so the same tint applies in every view
            // state.
            TintableImageView.setImageResourceAndTint(this.itemImage, itemIcon, ColorStateList.valueOf(primaryColor));
        }
        // The listener objects never change, so they are attached only on a full rebind.
        if ((dirtyFlags & 0x40L) != 0) {

            this.itemRoot.setOnClickListener(mCallback1);
            this.itemRoot.setOnLongClickListener(mCallback2);
        }
    }
    // callback impls
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId, View view) {
        DashboardItem item = mItem;
        ItemViewHolder holder = mHolder;
        // With no item, false is returned so the long click is not consumed.
        return item != null && item.onLongClick(view, holder);
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId, View view) {
        DashboardItem item = mItem;
        ItemViewHolder holder = mHolder;
        // A click with no item bound is silently ignored.
        if (item != null) {
            item.onClick(view, holder);
        }
    }

    public static GroupListIconDestTitleDesc02Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent set on DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static GroupListIconDestTitleDesc02Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.group_list_icon_dest_title_desc_02, root, attachToRoot, bindingComponent);
    }
    public static GroupListIconDestTitleDesc02Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static GroupListIconDestTitleDesc02Binding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent, so layout parameters a parent would supply are not applied.
        return bind(inflater.inflate(R.layout.group_list_icon_dest_title_desc_02, null, false), bindingComponent);
    }
    public static GroupListIconDestTitleDesc02Binding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static GroupListIconDestTitleDesc02Binding bind(View view, DataBindingComponent bindingComponent) {
        // Checks the root tag so that only a view inflated from this layout is bound; any other
        // tag throws a RuntimeException that includes the tag found.
        if (!"layout/group_list_icon_dest_title_desc_02_0".equals(view.getTag())) { throw new RuntimeException("view tag isn't correct on view:" + view.getTag()); }
        return new GroupListIconDestTitleDesc02Binding(bindingComponent, view);
    }
}
