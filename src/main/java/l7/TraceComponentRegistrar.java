/*
 * Wraps the components a registrar supplies so that building each named component runs between a
 * trace push and a trace pop. processRegistrar walks the registrar's list once and keeps its
 * order, putting in copies made with withFactory for named components and the originals for the
 * rest. traceCall is the factory body those copies run whenever the container creates the
 * component.
 */
package l7;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Components whose getName() is null pass through unchanged; the rest get a factory that calls
 * FirebaseTrace.pushTrace(name) before the original factory and FirebaseTrace.popTrace() after it.
 */
public class TraceComponentRegistrar implements ComponentRegistrarProcessor {
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
        List<Component<?>> components = new ArrayList<>();
        Iterator<Component<?>> it = componentRegistrar.getComponents().iterator();
        while (it.hasNext()) {
            Component<?> next = it.next();
            String name = next.getName();
            if (name != null) {
                final Component<?> component = next;
                // `next` is reassigned on this line, so the lambda captures the final copy
                // `component`. The cast to Component<Object> lets withFactory accept a factory
                // whose result type is Object.
                next = ((Component<Object>) next).withFactory((ComponentContainer injectionContainer) -> traceCall(name, component, injectionContainer));
            }
            components.add(next);
        }
        return components;
    }

    private static Object traceCall(String name, Component<?> component, ComponentContainer injectionContainer) {
        try {
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(injectionContainer);
        } finally {
            // popTrace sits in finally so each push is matched by a pop even when the wrapped
            // factory throws, keeping the trace stack balanced.
            FirebaseTrace.popTrace();
        }
    }
}
