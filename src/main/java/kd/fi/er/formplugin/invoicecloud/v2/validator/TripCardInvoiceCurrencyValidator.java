/*
 * Checks imported invoices against the currency of the current trip row, for bills whose billkind
 * is "0". Only invoices of a proforma type from the DB cache are checked, and only when the
 * company has the trip-currency parameter on and the current trip row has a currency. An invoice
 * whose currency was not recognised adds one localized "blank" label. Currency ids that differ
 * from the trip's are turned into names through a cached bd_currency load. Both feed a single
 * error message, which is stored in the context's result map.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 行程卡导入发票与报销单行程币种校验器
 */
public class TripCardInvoiceCurrencyValidator implements InvoiceValidator {


    /**
     * The method's only output is an error entry put into context.getInvoiceResult(); if any guard
     * fails or every invoice matches, it writes nothing.
     */
    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {

        // The billkind property must exist and its value must be the string "0"; any other kind,
        // or a model without billkind, skips the whole check.
        if (dataModelProxy.getProperty("billkind") != null &&
                "0".equals(dataModelProxy.getValue("billkind"))) {
            Set<String> proformaInvoiceTypes = context.getDbCache().getInvoiceTypeGroup().loadProformaInvoiceTypes();
            List<InvoiceVO> invoiceVOs = context.getInvoiceVOs();
            // 仅保留形式发票类型的发票
            List<InvoiceVO> proInvoiceTypeVo = invoiceVOs.stream()
                    .filter(vo -> proformaInvoiceTypes.contains(vo.getInvoiceType()))
                    .collect(Collectors.toList());

            // 查看行程是否开启行程币种字段
            DynamicObject company = (DynamicObject) dataModelProxy.getValue("company");
            if (company != null) {
                Object companyId = company.getPkValue();
                // The cast requires the company pk to be a Long.
                boolean currencyShowInTrip = SystemParamterUtil.getIsCurrencyShowinTripentry((Long) companyId);
                if (currencyShowInTrip) {
                    // 获取行程币种
                    int tripIndex = dataModelProxy.getEntryCurrentRowIndex("tripentry");
                    DynamicObject tripCurrency = (DynamicObject) dataModelProxy.getValue("tripcurrency", tripIndex);
                    if (tripCurrency != null) {
                        Long tripCurrencyId = (Long) tripCurrency.getPkValue();
                        ILocaleString localeName = tripCurrency.getLocaleString("name");
                        // The label is the name in the current locale with the code appended and
                        // no separator, so name "A" and number "B" give "AB".
                        String currencyName = localeName.getLocaleValue();
                        String currencyNumber = tripCurrency.getString("number");
                        // 币种名称 + 币种编码
                        String currencyCover = currencyName + currencyNumber;

                        // 如果发票币种未识别成功
                        boolean notIdentificateCurrency = proInvoiceTypeVo.stream()
                                .anyMatch(vo -> vo.getCurrencyId() == null || vo.getCurrencyId() == 0L);

                        // 发票识别成功的币种与行程币种不一致
                        List<Long> notSameCurrencyIds = proInvoiceTypeVo.stream()
                                .filter(vo -> vo.getCurrencyId() != null && vo.getCurrencyId() != 0L &&
                                        !vo.getCurrencyId().equals(tripCurrencyId))
                                .map(InvoiceVO::getCurrencyId)
                                .collect(Collectors.toList());

                        // Holds the invoice-currency labels for the message: at most one blank
                        // label first, then the names of the mismatching currencies.
                        List<String> invoiceCurrencyList = new ArrayList<>();
                        // A null or 0 currency id on any proforma invoice adds the blank label
                        // once, however many invoices lack a currency.
                        if (notIdentificateCurrency) {
                            String blankStr = ResManager.loadKDString(
                                    "为空",
                                    "TripCardInvoiceCurrencyValidator_1",
                                    "fi-er-formplugin",
                                    new Object[0]
                            );
                            invoiceCurrencyList.add(blankStr);
                        }
                        if (!notSameCurrencyIds.isEmpty()) {
                            // 转换币种
                            QFilter filter  = new QFilter("id", "in", notSameCurrencyIds);
                            // The result is a map keyed by pk, so a currency id that appears
                            // several times in the filter yields one entry and one name.
                            Map<Object, DynamicObject> notSameCurrencyMap = BusinessDataServiceHelper
                                    .loadFromCache("bd_currency", "name", new QFilter[]{filter});
                            // Names come in the map's value order, not in invoice order.
                            List<String> notSameCurrency = notSameCurrencyMap.values().stream()
                                    .map(currency -> currency.getString("name"))
                                    .collect(Collectors.toList());
                            invoiceCurrencyList.addAll(notSameCurrency);
                        }

                        // An empty list means every proforma invoice had a recognised currency
                        // equal to the trip's, so no error is raised.
                        if (!invoiceCurrencyList.isEmpty()) {
                            // Labels are joined with "、", e.g. a blank label and one foreign
                            // currency named N give "blank label、N".
                            String invoiceCurrencyStr = invoiceCurrencyList.stream()
                                    .collect(Collectors.joining("、"));
                            String msgResource = ResManager.loadKDString(
                                    "本次导入的发票中存在发票币种（%1s）与报销单的行程币种（%2s）不一致，请在“发票助手”界面修改对应币种后再导入。",
                                    "TripCardInvoiceCurrencyValidator_0",
                                    "fi-er-formplugin",
                                    new Object[0]
                            );
                            // %1s and %2s are format specifiers of width 1: the first gets the
                            // joined invoice currencies and the second the trip currency label.
                            String msg = String.format(msgResource, invoiceCurrencyStr, currencyCover);

                            InvoiceProcessResult processResult = new InvoiceProcessResult();
                            InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                            // The message is marked at level "error" and is the only message in
                            // this result.
                            processMessage.setLevel("error");
                            processMessage.setMessage(msg);
                            processResult.getProcessResult().add(processMessage);

                            // The result is keyed by this class's name, so it is attributed to
                            // this validator.
                            context.getInvoiceResult().put(getClass().getName(), processResult);
                        }
                    }
                }
            }
        }
    }
}
