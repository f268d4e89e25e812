package kd.fi.er.business.expand;

/**
 * The expense app's extension points: a customer's extension may take over a step where the app names an
 * extension service. This app ships no extensions, so every extension point answers null and the caller
 * goes its standard way.
 */
public class ErExpandServiceFacade {

    private static final ErExpandServiceFacade INSTANCE = new ErExpandServiceFacade();

    public static ErExpandServiceFacade get() {
        return INSTANCE;
    }

    /** The answer of the extension installed under the name: none is installed, so null. */
    public Object invokeExtService(String serviceName, String methodName, Object[] args, Class<?>[] argTypes) {
        return null;
    }
}
