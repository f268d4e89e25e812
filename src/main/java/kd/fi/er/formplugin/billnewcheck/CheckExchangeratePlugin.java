/*
 * When a currency is picked through an F7 on any of six currency fields, this asks
 * CheckExchangerateUtil whether an exchange rate prompt is needed and, if so, shows a tip on
 * mobile or a message on PC. registerListener picks the data model to read: the parent view's
 * model for the trip entry edit form and for mobile views, otherwise its own. It stops for list
 * views, a missing model, or a model lacking any of the currency, company and costcompany
 * properties. The listener captures that model and its property collection, and reads header
 * values only at selection time.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.CheckExchangerateUtil;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 付款币别选择的时候，检查汇率是否存在，如果没有则提示用户进行汇率设置/手工修改汇率
 */
public class CheckExchangeratePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(CheckExchangeratePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = getView();
        // List views get no listeners.
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            return;
        }
        IDataModel dataModel = null;
        // For these views, the header values are read from the parent view's model.
        if ("er_tripentryedit".equals(view.getFormShowParameter().getFormId()) || (view instanceof IMobileView)) {
            if (getView() != null && getView().getParentView() != null) {
                dataModel = getView().getParentView().getModel();
            }
        } else {
            dataModel = this.getModel();
        }
        // Without a parent view or model, no listener is registered at all.
        if (dataModel == null)
            return;

        DataEntityPropertyCollection dataEntityProperties = dataModel.getDataEntity().getDataEntityType().getProperties();
        if (!dataEntityProperties.containsKey("currency") || !dataEntityProperties.containsKey("company") || !dataEntityProperties.containsKey("costcompany")) {
            return;
        }
        // Copied to a final local so the anonymous listener can capture it.
        final IDataModel finalDataModel = dataModel;

        // 前台监听
        AfterF7SelectListener listener = new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
                // 从回填字段上获取币别
                Object entryCurrency = null;
                // A row picked from the list supplies its primary key; otherwise the first typed
                // input value is parsed as a Long, so "12" gives 12L, and non-numeric text throws
                // NumberFormatException.
                ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
                if (listSelectedRow != null) {
                    entryCurrency = listSelectedRow.getPrimaryKeyValue();
                } else {
                    if (afterF7SelectEvent.getInputValues() != null && afterF7SelectEvent.getInputValues().size() > 0) {
                        Object id = afterF7SelectEvent.getInputValues().get(0);
                        if (id != null) {
                            entryCurrency = Long.valueOf(id.toString());
                        }
                    }
                }
                if (entryCurrency != null) {
                    DynamicObject currency = (DynamicObject) finalDataModel.getValue("currency");
                    DynamicObject company = (DynamicObject) finalDataModel.getValue("company");
                    DynamicObject costCompany = (DynamicObject) finalDataModel.getValue("costcompany");
                    // Without a company, nothing is checked or shown; currency and costCompany may
                    // be null and are passed on as they are.
                    if (company == null) {
                        return;
                    }

                    Date bizDate = new Date();
                    // The bill date is used only when the company's rate source is 1 and the model
                    // has a bizdate property; otherwise today's date is used, and an empty bizdate
                    // also falls back to today.
                    int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom((Long) company.getPkValue());
                    if (dataEntityProperties.containsKey("bizdate") && exchangeRateFrom == 1) {
                        // 单据上已填写单据日期，则取该值，否则取当前系统日期
                        bizDate = (Date) finalDataModel.getValue("bizdate");
                        if (bizDate == null) {
                            bizDate = new Date();
                        }
                    }

                    // 检查汇率是否存在，不存在则进行提示
                    boolean check = CheckExchangerateUtil.checkExchangerate(company, costCompany, currency, entryCurrency,
                            bizDate);
                    if (check) {
                        if (view instanceof IMobileView) {
                            view.showTipNotification(ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工修改汇率。",
                                    "CheckExchangeratePlugin_1", "fi-er-formplugin", new Object[0]));
                        } else {
                            // PC端
                            view.showMessage(
                                    ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工修改汇率。",
                                            "CheckExchangeratePlugin_1", "fi-er-formplugin", new Object[0]),
                                    "", MessageTypes.Default);
                        }
                    }
                }
            }
        };

        // 给各币别字段注册F7选择后的监听
        List<String> currencyList = Arrays.asList("accountcurrency", "entrycurrency", "reccurrency", "tripcurrency",
                "assetcurrency", "feestandcurrency");
        // The same listener instance is shared by every field; fields that are absent or not
        // BasedataEdit controls are skipped.
        for (String currencyField : currencyList) {
            Control control = this.getView().getControl(currencyField);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addAfterF7SelectListener(listener);
            }
        }
    }

}
