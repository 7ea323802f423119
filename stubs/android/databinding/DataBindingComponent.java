// Stand-in for the data-binding runtime's DataBindingComponent.
package android.databinding;

/**
 * Supplies binding adapters to a binding. The app's bindings use only static adapters, so it has
 * no members.
 */
public interface DataBindingComponent {
}
