// Stand-in for the invoice cloud's invoice picking page (rim_fpzs_main), a page of another app: the invoices a person
// picks on it (a "pick" event with their JSON array) go back to the page that opened it as "invoiceData", and it closes.
package host;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceCloudPickPage extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        if ("pick".equals(e.getEventName())) {
            Map<String, Object> picked = new HashMap<>();
            picked.put("invoiceData", JSON.parseArray(e.getEventArgs()));
            getView().returnDataToParent(picked);
            getView().close();
        }
    }
}
