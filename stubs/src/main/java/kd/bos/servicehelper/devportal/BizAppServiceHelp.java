// Stand-in for the host platform: business apps (entity bos_devportal_bizapp in the store).
package kd.bos.servicehelper.devportal;

import java.util.List;

import host.Store;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) {
        List<Object> ids = Store.current().query("bos_devportal_bizapp", "id",
                new QFilter("number", "=", number).toArray(), null, 1).stream().map(r -> r.get("id")).collect(java.util.stream.Collectors.toList());
        return ids.isEmpty() ? null : String.valueOf(ids.get(0));
    }
}
