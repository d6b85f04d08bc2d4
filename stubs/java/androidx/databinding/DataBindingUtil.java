// Stand-in for androidx.databinding's DataBindingUtil (data-binding runtime, not on Maven Central):
// inflates a layout and asks the app's generated mapper (<package>.DataBinderMapperImpl, found by the
// context's package name) and its dependencies for the binding of the inflated view.
package androidx.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtil {
    public static DataBindingComponent getDefaultComponent() {
        // the app sets no default component
        return null;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent component) {
        boolean useChildren = parent != null && attachToParent;
        int startChildren = useChildren ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            // inflate returned the parent: the layout's root is the child just added
            view = parent.getChildAt(startChildren);
        }
        return bind(component, view, layoutId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(DataBindingComponent component, View root, int layoutId) {
        ViewDataBinding existing = ViewDataBinding.getBinding(root);
        if (existing != null) {
            return (T) existing;
        }
        for (DataBinderMapper mapper : mappers(root.getContext())) {
            ViewDataBinding binding = mapper.getDataBinder(component, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return null;
    }

    private static List<DataBinderMapper> mappers(Context context) {
        List<DataBinderMapper> result = new ArrayList<>();
        try {
            Class<?> appMapper = Class.forName(context.getPackageName() + ".DataBinderMapperImpl");
            collect((DataBinderMapper) appMapper.getDeclaredConstructor().newInstance(), result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no data binding mapper for " + context.getPackageName(), e);
        }
        return result;
    }

    private static void collect(DataBinderMapper mapper, List<DataBinderMapper> into) {
        for (DataBinderMapper known : into) {
            if (known.getClass() == mapper.getClass()) {
                return;
            }
        }
        into.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            collect(dependency, into);
        }
    }
}
