package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * The extension services of the invoice features: the implementation of an extension interface is the class the
 * standard configuration names under the interface's full name; one instance each. None when none is configured.
 */
public class InvoiceServiceFactory {

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getSingletonService(Class<T> serviceInterface) {
        String className = ErStdConfig.get(serviceInterface.getName());
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        return (T) INSTANCES.computeIfAbsent(className.trim(), name -> {
            try {
                Object service = Class.forName(name).getDeclaredConstructor().newInstance();
                if (!serviceInterface.isInstance(service)) {
                    throw new IllegalStateException(name + " does not implement " + serviceInterface.getName());
                }
                return service;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name, e);
            }
        });
    }
}
