/*
 * Static helpers for mobile expense-bill forms: they build a data-permission filter for an entity,
 * test whether a user is in charge of a department, and show the summed write-off amount in a
 * label. Each helper reads only from the view, model or ids passed in and calls platform services,
 * so they share no state and can be called in any order.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.common.enums.BillAppEnum;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;
import kd.sdk.annotation.SdkDeprecated;

public class CommonUtilHelper {

    @SdkDeprecated
    public static QFilter getSpecialDataPermissionFilter(IFormView view, String entityName) {
        ITimeService timeService = (ITimeService) view.getService(ITimeService.class);
        IUserService userService = (IUserService) view.getService(IUserService.class);
        // 获取当前应用Id
        String appId = view.getFormShowParameter().getAppId();
        // The app id set on the show parameter always wins, and a fallback is resolved only when
        // it is blank.
        if (StringUtils.isEmpty(appId)) {
            // 自定义参数 datapermission 为 true 时按单据标识取应用，否则按表单配置的应用编码取
            if ("true".equals(view.getFormShowParameter().getCustomParam("datapermission"))) {
                appId = BillAppEnum.getAppKeyByEntityId(entityName);
            } else {
                String appNum = view.getFormShowParameter().getFormConfig().getAppId();
                // The form config holds an app number, not an id, so it is converted before it is
                // used in the filter.
                appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
            }
        }
        // The filter is built for the "view" permission item of the resolved app and entity, using
        // the time and user services taken from the same view.
        return PermissionFilterUtil.getSpecialDataPermissionFilter(appId, entityName, "view", timeService,
                userService);
    }

    /**
     * 用户是否为部门负责人
     */
    public static boolean isDeptAdmin(Long deptId, Long userId) {
        // True when a bos_user row has this id and at least one entry row whose department is
        // deptId with isincharge set, so a user in charge of several departments passes for each
        // of them.
        return QueryServiceHelper.exists("bos_user",
                new QFilter[]{
                        QFilter.of("id=? and entryentity.dpt.id=? and entryentity.isincharge=?", new Object[]{userId, deptId, Boolean.TRUE})
                });
    }

    @SdkDeprecated
    public static void setWriteOffAmountLable(IDataModel model, IFormView view, boolean... del) {
        // 单据币别
        DynamicObject companyCurrencyDO = model.getDataEntity().getDynamicObject("currency");
        // 币别为空时不处理
        if (companyCurrencyDO == null) {
            return;
        }
        // The currency's primary key is cast to Long, so the currency object must carry a Long
        // key.
        CurrencyBO currencyBO = new CurrencyBO((Long) companyCurrencyDO.getPkValue());
        BigDecimal totalAmount = AmountUtils.getEntryAmount(model, "writeoffmoney", "curraccloanamount");
        Label label = (Label) view.getControl("label_writeoff_account");
        if (label != null) {
            // The total is formatted with the current user's amount format for the bill currency,
            // and the user id string from the request context is parsed as a long.
            label.setText(AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyBO, totalAmount));
            view.updateView("writeoffmoney");
            // The write-off section refresh runs only on a mobile bill view: with no flag it
            // always runs, with one flag only when that flag is true, and with two or more flags
            // never.
            if (view instanceof MobileBillView && (del.length == 0 || (del.length == 1 && del[0]))) {
                ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(model, view, false);
            }
        }
    }

}
