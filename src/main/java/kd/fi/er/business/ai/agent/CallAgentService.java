package kd.fi.er.business.ai.agent;

import java.util.LinkedHashMap;
import java.util.Map;

import host.SupplierServer;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Starts agents of the AI platform (a server that the app reaches, here its stand-in "GAI"): each agent number
 * is called once with the call's parameters; a data entity among them goes as its id.
 */
public class CallAgentService {

    private static final String SERVER = "GAI";

    public static void callAgent(String[] agentNumbers, Map<String, Object> params) {
        for (String agentNumber : agentNumbers) {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("agentnumber", agentNumber);
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object value = e.getValue();
                request.put(e.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            SupplierServer.call(SERVER, "callAgent", request);
        }
    }
}
