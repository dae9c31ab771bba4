// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.springframework.context.support.GenericApplicationContext;

import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;

/**
 * Stand-in for the host platform's services: registers them as beans of the host context under
 * the ids the module's wiring refers to.
 */
public final class HostServices {

    private HostServices() {
    }

    static void register(GenericApplicationContext host) {
        host.registerBean("entityManager", MemoryRepository.class);
        host.registerBean("lockFactory", NamedLocks.class);
        host.registerBean("entityCacheFactory", MemoryCaches.class);
        host.registerBean("productSecurityManager", Security.class);
        host.registerBean("auditLogger", AuditLog.class);
        host.registerBean("dataMapFactory", Records.class);
        host.registerBean("productServiceManager", Services.class);
        host.registerBean("productScheduleManager", Scheduler.class);
        host.registerBean("notificationDispatcher", LogNotifications.class);
    }

    static List<Object> restProviders(Object json) {
        List<Object> providers = new ArrayList<>();
        providers.add(json);
        providers.add(new AccessDenied());
        return providers;
    }

    /** A permission the current user lacks is answered 403 Forbidden with the reason as text. */
    static final class AccessDenied implements ExceptionMapper<ProductSecurityAccessDeniedException> {
        @Override
        public Response toResponse(ProductSecurityAccessDeniedException e) {
            return Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
        }
    }

    /** Binds the user named by a request's HTTP Basic header to the thread that serves it. */
    static Interceptor<Message> requestUser() {
        return new AbstractPhaseInterceptor<Message>(Phase.RECEIVE) {
            @Override
            public void handleMessage(Message message) {
                AuthorizationPolicy policy = message.get(AuthorizationPolicy.class);
                Security.setRequestUser(policy == null ? null : policy.getUserName());
            }
        };
    }
}
