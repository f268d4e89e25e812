package kd.fi.er.business.trip.checkingbillconfirm.factory;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * The processor that confirms monthly checking bills (and asks for their invoices) with a supplier: the suppliers
 * that take confirmations with invoicing details (MEIYA, TONGCHENG) or invoice requests (DIDI, GAODE).
 */
public class CheckingBillConfirmProcessorFactory {

    private static final List<String> SERVERS = Arrays.asList(Supplier.MEIYA.getValue(), Supplier.TONGCHENG.getValue(),
            Supplier.DIDI.getValue(), Supplier.GAODE.getValue());

    public static CheckingBillConfirmProcessor getProcessor(String server) {
        if (!SERVERS.contains(server)) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务商%s不支持账单确认及开票。",
                    "CheckingBillConfirmProcessorFactory_0", "fi-er-business"), server));
        }
        return new CheckingBillConfirmProcessor(server);
    }
}
