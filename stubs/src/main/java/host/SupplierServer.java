// Stand-in for the travel suppliers' servers (and other outside servers the app calls): requests are answered
// from the run's store table "supplier_server" and each call is noted among the store's changes.
package host;

import java.util.List;
import java.util.Map;

public final class SupplierServer {
    /** The store table holding the answers: rows {"server": name or absent for any, "api": name, "response": value}. */
    public static final String TABLE = "supplier_server";

    private SupplierServer() {
    }

    /**
     * Sends one request to a server's api and returns its answer: the "response" of the first row whose api
     * matches and whose server matches or is absent; null when the server has no answer for it.
     */
    public static Object call(String server, String api, Map<String, Object> request) {
        Store.current().changes().add("call " + (server == null ? "" : server + " ") + api + " " + request);
        List<Map<String, Object>> rows = Store.current().rows(TABLE);
        for (Map<String, Object> row : rows) {
            Object rowServer = row.get("server");
            if (String.valueOf(row.get("api")).equals(api)
                    && (rowServer == null || (server != null && server.equalsIgnoreCase(rowServer.toString())))) {
                return row.get("response");
            }
        }
        return null;
    }
}
