// Stand-in for androidx.databinding's DataBindingComponent (data-binding runtime, not on Maven
// Central): the component handed to generated bindings; the app's layouts need no adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
