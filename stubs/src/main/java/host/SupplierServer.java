// Stand-in for the travel suppliers' servers (and other outside servers the app calls): requests are answered
// from the run's store table "supplier_server" and each call is noted among the store's changes.
package host;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class SupplierServer {
    /** The store table holding the answers: rows {"server": name or absent for any, "api": name, "response": value}. */
    public static final String TABLE = "supplier_server";

    private SupplierServer() {
    }

    /**
     * Sends one request to a server's api and returns its answer: the "response" of the first row whose api
     * matches and whose server matches or is absent (and, when the row has a "match" {key: value}, whose request
     * holds those values); null when the server has no answer for it.
     */
    public static Object call(String server, String api, Map<String, Object> request) {
        Store.current().changes().add("call " + (server == null ? "" : server + " ") + api + " " + request);
        List<Map<String, Object>> rows = Store.current().rows(TABLE);
        for (Map<String, Object> row : rows) {
            Object rowServer = row.get("server");
            if (String.valueOf(row.get("api")).equals(api)
                    && (rowServer == null || (server != null && server.equalsIgnoreCase(rowServer.toString())))
                    && matches(row.get("match"), request)) {
                return "QueryBySerialNos".equals(api) ? askedFor(row.get("response"), request) : row.get("response");
            }
        }
        return null;
    }

    /** The invoice cloud's answer ({"data": [invoices]}) holding only the invoices whose "serialNo" the request asked for. */
    @SuppressWarnings("unchecked")
    private static Object askedFor(Object response, Map<String, Object> request) {
        Object asked = request == null ? null : request.get("serialNos");
        if (asked == null || !(response instanceof Map) || !(((Map<String, Object>) response).get("data") instanceof List)) {
            return response;
        }
        List<String> serialNos = asked instanceof Collection
                ? ((Collection<?>) asked).stream().map(String::valueOf).collect(Collectors.toList())
                : Arrays.asList(asked.toString().split(","));
        Map<String, Object> answer = new LinkedHashMap<>((Map<String, Object>) response);
        answer.put("data", ((List<Object>) answer.get("data")).stream().filter(invoice -> invoice instanceof Map
                && serialNos.contains(String.valueOf(((Map<?, ?>) invoice).get("serialNo")))).collect(Collectors.toList()));
        return answer;
    }

    /** Whether the request holds every value the row's "match" names (no "match": any request). */
    @SuppressWarnings("unchecked")
    private static boolean matches(Object match, Map<String, Object> request) {
        if (!(match instanceof Map)) {
            return true;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) match).entrySet()) {
            Object given = request == null ? null : request.get(e.getKey());
            if (given == null || !String.valueOf(given).equals(String.valueOf(e.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
