// Stand-in for the data-binding runtime's binding component (DataBindingComponent) as the app's
// bundled, shortened build names it (android.databinding.f).
package android.databinding;

/**
 * Supplies binding adapters to a binding. The app's bindings use only static adapters, so it has
 * no members.
 */
public interface f {
}
