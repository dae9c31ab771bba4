// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.product.service.ProductServiceResponse;

/**
 * Stand-in for the host platform's service runner: runs the services registered with it by name
 * on the input records; an unknown name is answered with an error. The start registers none.
 */
public class Services implements ProductServiceManager {

    private final Map<String, UnaryOperator<List<DataMap>>> services = new ConcurrentHashMap<>();

    public void register(String serviceName, UnaryOperator<List<DataMap>> service) {
        services.put(serviceName, service);
    }

    @Override
    public ProductServiceResponse invokeService(String serviceName, List<DataMap> input) {
        UnaryOperator<List<DataMap>> service = services.get(serviceName);
        if (service == null) {
            return new ProductServiceResponse(null, "no service named " + serviceName);
        }
        return new ProductServiceResponse(service.apply(input), null);
    }
}
