package l7;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Components whose getName() is null pass through unchanged; the rest get a factory that calls
 * FirebaseTrace.pushTrace(name) before the original factory and FirebaseTrace.popTrace() after it.
 */
public class TraceComponentRegistrar implements ComponentRegistrarProcessor {
    @Override // com.google.firebase.components.ComponentRegistrarProcessor
    public List<com.google.firebase.components.Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        Iterator<com.google.firebase.components.Component<?>> it = componentRegistrar.getComponents().iterator();
        while (it.hasNext()) {
            com.google.firebase.components.Component<?> next = it.next();
            String name = next.getName();
            if (name != null) {
                final com.google.firebase.components.Component<?> component = next;
                next = ((com.google.firebase.components.Component<Object>) next).withFactory((ComponentContainer injectionContainer) -> traceCall(name, component, injectionContainer));
            }
            arrayList.add(next);
        }
        return arrayList;
    }

    private static Object traceCall(String name, com.google.firebase.components.Component<?> component, ComponentContainer injectionContainer) {
        try {
            com.google.firebase.tracing.FirebaseTrace.pushTrace(name);
            return component.getFactory().create(injectionContainer);
        } finally {
            com.google.firebase.tracing.FirebaseTrace.popTrace();
        }
    }
}
