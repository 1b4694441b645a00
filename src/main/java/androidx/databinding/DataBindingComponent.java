package androidx.databinding;

/**
 * The component the bindings are made with. The project's binding adapters are all static, so it
 * provides no adapter instances. The data-binding runtime refers to this type by this name.
 */
public interface DataBindingComponent {
}
