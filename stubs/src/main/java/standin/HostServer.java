// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.jws.WebService;
import javax.ws.rs.Path;

import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.support.RegistrationPolicy;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.g1.dcg.manager.Manager;

/**
 * Stand-in for the host platform that loads this module: creates the host services as beans of a
 * parent Spring context, loads the module's wiring as its child, and publishes every bean marked
 * {@link Manager}: JAX-RS resources under /rest, SOAP services under /services, managed resources
 * over JMX. Port: system property host.port (default 8181, 0 picks a free port).
 */
public class HostServer {

    public static final String MODULE_XML = "exceptproc-context.xml";

    private final int port;
    private final List<Server> servers = new ArrayList<>();
    private GenericApplicationContext host;
    private ClassPathXmlApplicationContext module;
    private AnnotationMBeanExporter exporter;
    private Locations locations;

    public HostServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        HostServer server = new HostServer(Integer.getInteger("host.port", 8181)).start();
        System.out.println("Serving " + server.getBaseUrl() + " (REST under /rest, SOAP under /services)");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    public HostServer start() throws Exception {
        if (System.getProperty("geocoding.locations.url") == null) {
            locations = new Locations();
            System.setProperty("geocoding.locations.url", locations.start());
        }
        host = new GenericApplicationContext();
        HostServices.register(host);
        host.refresh();
        module = new ClassPathXmlApplicationContext(new String[] {MODULE_XML}, false, host);
        module.addBeanFactoryPostProcessor(beans -> host.getBean(Scheduler.class).setCallbacks(beans));
        module.refresh();
        publish(port == 0 ? freePort() : port);
        return this;
    }

    private int boundPort;

    private void publish(int onPort) {
        boundPort = onPort;
        List<Object> resources = new ArrayList<>();
        Map<String, Object> managed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> bean : module.getBeansWithAnnotation(Manager.class).entrySet()) {
            Class<?> type = bean.getValue().getClass();
            if (type.isAnnotationPresent(Path.class)) {
                resources.add(bean.getValue());
            }
            if (type.isAnnotationPresent(WebService.class)) {
                JaxWsServerFactoryBean soap = new JaxWsServerFactoryBean();
                soap.setServiceClass(type);
                soap.setServiceBean(bean.getValue());
                soap.setAddress(getBaseUrl() + "/services/" + type.getAnnotation(WebService.class).serviceName());
                soap.getInInterceptors().add(HostServices.requestUser());
                servers.add(soap.create());
            }
            if (type.isAnnotationPresent(ManagedResource.class)) {
                managed.put(bean.getKey(), bean.getValue());
            }
        }
        if (!resources.isEmpty()) {
            JAXRSServerFactoryBean rest = new JAXRSServerFactoryBean();
            rest.setAddress(getBaseUrl() + "/rest");
            rest.setServiceBeans(resources);
            rest.setProviders(HostServices.restProviders(new JacksonJsonProvider(
                    new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES))));
            rest.getInInterceptors().add(HostServices.requestUser());
            servers.add(rest.create());
        }
        if (!managed.isEmpty()) {
            exporter = new AnnotationMBeanExporter();
            exporter.setServer(ManagementFactory.getPlatformMBeanServer());
            exporter.setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING);
            exporter.setAutodetect(false);
            exporter.setBeans(managed);
            exporter.afterPropertiesSet();
            exporter.afterSingletonsInstantiated();
        }
    }

    public void stop() {
        servers.forEach(Server::destroy);
        servers.clear();
        // The HTTP engine belongs to the CXF bus: without this its threads outlive stop.
        BusFactory.getDefaultBus().shutdown(true);
        if (exporter != null) {
            exporter.destroy();
        }
        if (module != null) {
            module.close();
        }
        if (host != null) {
            host.close();
        }
        if (locations != null) {
            locations.stop();
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + boundPort;
    }

    public GenericApplicationContext getHostContext() {
        return host;
    }

    public ClassPathXmlApplicationContext getModuleContext() {
        return module;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
