package standin;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Stand-in for the host platform's services: registers them as beans of the host context under
 * the ids the module's wiring refers to.
 */
public final class HostServices {

    private HostServices() {
    }

    static void register(GenericApplicationContext host) {
    }

    static List<Object> restProviders(Object json) {
        List<Object> providers = new ArrayList<>();
        providers.add(json);
        return providers;
    }
}
