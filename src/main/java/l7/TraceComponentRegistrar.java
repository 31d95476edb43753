package l7;

import b6.e_2;
import b6.j_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Components whose i() is null pass through unchanged; the rest get a factory that calls
 * c_2.b(name) before the original factory and c_2.a() after it.
 */
public class TraceComponentRegistrar implements j_2 {
    @Override // b6.j_2
    public List<b6.c_2<?>> a(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        Iterator<b6.c_2<?>> it = componentRegistrar.getComponents().iterator();
        while (it.hasNext()) {
            b6.c_2<?> next = it.next();
            String name = next.i();
            if (name != null) {
                final b6.c_2<?> component = next;
                next = next.t((e_2 injectionContainer) -> traceCall(name, component, injectionContainer));
            }
            arrayList.add(next);
        }
        return arrayList;
    }

    private static Object traceCall(String name, b6.c_2<?> component, e_2 injectionContainer) {
        try {
            c_2.b(name);
            return component.h().a(injectionContainer);
        } finally {
            c_2.a();
        }
    }
}
