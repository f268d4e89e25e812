/*
 * Before a bill form opens, this copies an optional "license" custom parameter into the form's app
 * id and, only for forms opened as new, validates the current user's master data. A non-null
 * message from check cancels the open and is shown instead. check reads the user's default values
 * from CoreBaseBillServiceHelper.createNewData and tests company, main position and department.
 * Unless the entity is one of three excluded kinds, it then checks cost data according to the
 * company's cost-org use mode, the base currency, and optionally the currency of the default payee
 * account. It returns the first failing message, so the order of the checks decides which one the
 * user sees.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 打开单据时检查当前用户信息是否维护完整
 */
public class CheckCurrentUserInfoPlugin extends AbstractFormPlugin{

    /**
     * Static because the static check method logs through it as well.
     */
    private static final Log logger = LogFactory.getLog(CheckCurrentUserInfoPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Sources that are not a FormShowParameter open with no license handling and no checks.
        if (e.getSource() instanceof FormShowParameter){
            FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
            // A missing or blank license leaves the app id unchanged and is only logged.
            if (formShowParameter.getCustomParam("license") == null
                    || StringUtils.isBlank((String) formShowParameter.getCustomParam("license"))){
                logger.info("license is null or empty");
            }else{
                logger.info("license{}",(String) formShowParameter.getCustomParam("license"));
                e.getFormShowParameter().setAppId((String) formShowParameter.getCustomParam("license"));
            }
            // 非新增状态，不做检查
            if(formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
                tips(Long.valueOf(RequestContext.get().getUserId()), e);
            }
            // Set on every FormShowParameter source, whatever the status and whether or not the
            // open was cancelled.
            formShowParameter.setCustomParam("isNeedCheckPermAppIdsByFormNum", false);
        }
    }

    /**
     * Uses the source's form id as the entity id; a non-null message from check both sets the
     * cancel text and cancels opening.
     */
    private void tips(Long userId, PreOpenFormEventArgs e) {
        String entityId = ((FormShowParameter) e.getSource()).getFormId();
        String msg = check(userId, entityId, e);
        if (msg != null) {
            e.setCancelMessage(msg);
            e.setCancel(true);
        }
    }

    /**
     * Treats null, an empty String and a Long equal to 0 as missing, so a company id of 0L fails
     * its check; any other non-null object, such as a DynamicObject, counts as present.
     */
    private static boolean nullJudgement(Object o) {
        if (o instanceof String) {
            return o.toString().isEmpty();
        } else if (o instanceof Long) {
            return ((Long) o).compareTo(0L) == 0;
        } else {
            return o == null;
        }
    }

    /**
     * 申请人公司、部门、主职位、成本公司、本位币这五个信息没维护，则引出弹框，提示信息维护完整后再填写单据
     */
    public static String check(Long userId, String entityId, PreOpenFormEventArgs preOpenFormEventArgs) {
        // The returned map is read under "company", "applierpositionstr", "org", "costcompany",
        // "costdept" and "currency".
        Map<String, Object> userInfo = CoreBaseBillServiceHelper.createNewData(userId);
        logger.warn("登录人: {}", RequestContext.get().getUserId());
        Object companyPk = userInfo.get("company");
        if (nullJudgement(companyPk)) {
            return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_3",
                    "fi-er-formplugin", new Object[0]);
        } 
        if (nullJudgement(userInfo.get("applierpositionstr"))) {
            return ResManager.loadKDString("主职位为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_0",
                    "fi-er-formplugin", new Object[0]);
        } 
        if (nullJudgement(userInfo.get("org"))) {
            return ResManager.loadKDString("申请人部门为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_2",
                    "fi-er-formplugin", new Object[0]);
        } 
      
        // companyPk is non-null at this point, because it passed the first check; it is cast to
        // Long for the parameter lookups below.
        Long company = (Long)companyPk;
        // The three excluded bill kinds skip every remaining check and fall through to the final
        // return null.
        if (!ErEntityTypeUtils.isReimCtlApplyBill(entityId) && !ErEntityTypeUtils.isAccountChangeBill(entityId)
                && !ErEntityTypeUtils.isStakeholderChangeBill(entityId)) {
            // Mode "0" checks costcompany directly, "1" and "2" derive it through the cost center,
            // and any other mode skips the cost checks.
            String orgUseMode = ErCommonUtils.getCostOrgUseMode(company);
            if (orgUseMode.equals("0")) {
                if (nullJudgement(userInfo.get("costcompany"))) {
                    return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_4",
                        "fi-er-formplugin", new Object[0]);
                }
            } else if (orgUseMode.equals("1") || orgUseMode.equals("2")) {
                // 根据成本部门查成本中心
                DynamicObject costCenter =
                    ErCostCenterUtil.getCostCenterByCostDept(ErCommonUtils.getPk(userInfo.get("costdept")));
                // 判断成本中心/费用承担公司为空时的提示信息
                String tips = ErStdConfig.costCenterAndCostCompanyTips();
                // A missing cost center blocks only when the tips setting is null or is neither
                // "costcenter" nor "all"; for example, with tips "costcompany" this message is
                // still returned.
                if (nullJudgement(costCenter)
                    && (tips == null || (!tips.equals("costcenter") && !tips.equals("all")))) {
                    return ResManager.loadKDString("成本中心为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_9",
                        "fi-er-formplugin", new Object[0]);
                }
                // 由成本中心找费承公司
                DynamicObject costCompany = ErCostCenterUtil.getCostCompanyByCostCenter(costCenter);
                // Mirrors the cost center rule: "costcompany" or "all" suppress this message,
                // while tips "costcenter" does not.
                if (nullJudgement(costCompany)
                    && (tips == null || (!tips.equals("costcompany") && !tips.equals("all")))) {
                    return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_4",
                        "fi-er-formplugin", new Object[0]);
                }
            }
            // 此处需要判断本位币
            if (nullJudgement(userInfo.get("currency"))) {
                return ResManager.loadKDString("本位币为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_5",
                    "fi-er-formplugin", new Object[0]);
            }
            // Stays true for non-bill sources and PC bill sources; it becomes false only for a
            // mobile bill parameter whose bill status is not ADDNEW.
            Boolean needCheck = true;
            if (preOpenFormEventArgs.getSource() instanceof BillShowParameter) {
                // 有BillShowParameter 且不是MobileBillShowParameter 是PC端
                // 是MobileBillShowParameter 且单据状态为新增那么也是从我的单据的新增进来的
                needCheck = true;
                if (preOpenFormEventArgs.getSource() instanceof MobileBillShowParameter
                    && !BillOperationStatus.ADDNEW
                        .equals(((MobileBillShowParameter)preOpenFormEventArgs.getSource()).getBillStatus())) {
                    needCheck = false;
                }
            }
            // 判断是否需要检查申请人默认收款信息的币种
            String isGetAccountCurrency = SystemParamterUtil.isgetaccountcurrency(company);
            // The payee currency check runs only when the company's parameter is "1" and needCheck
            // holds.
            if ("1".equals(isGetAccountCurrency) && needCheck) {
                // 申请单带借款时按借款单进行校验
                if ("er_tripreqbill".equals(entityId)
                    && ((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams().get("isloan") != null) {
                    Boolean isloan = false;
                    if (((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams().get("isloan") instanceof String) {
                        String strisloan =
                            (String)((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams()
                                .get("isloan");
                        isloan = Boolean.valueOf(strisloan);
                    } else if (((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams()
                        .get("isloan") instanceof Boolean) {
                        isloan = (boolean)((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams()
                            .get("isloan");
                    }
                    if (isloan) {
                        entityId = "er_dailyloanbill";
                    }
                } else if ("er_tripreqbill_mob".equals(entityId)) {
                    Boolean isloan = false;
                    if (((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams().get("isloan") instanceof String) {
                        String strisloan =
                            (String)((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams()
                                .get("isloan");
                        isloan = Boolean.valueOf(strisloan);
                    } else if (((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams()
                        .get("isloan") instanceof Boolean) {
                        isloan = (boolean)((BillShowParameter)preOpenFormEventArgs.getSource()).getCustomParams()
                            .get("isloan");
                    }
                    if (null != isloan && isloan) {
                        entityId = "er_dailyloanbill";
                    }
                }
                // Only these bill kinds, including a trip request rebound to the loan bill, check
                // the default payee account.
                if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)
                    || ErEntityTypeUtils.isTripReimburseBill(entityId)
                    || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)
                    || "er_tripreimbill_grid".equals(entityId) || "er_tripreim_grid_mb".equals(entityId)) {
                    DynamicObject payer = PayeeServiceHelper.getDefaultAccount(userId);
                    // Passes when the user has no default account or the account has a currency;
                    // only an existing account with a null currency blocks opening.
                    if (payer == null || payer.get("currency") != null) {
                        return null;
                    } else {
                        return ResManager.loadKDString("请先维护申请人默认收款信息的币种。", "CheckCurrentUserInfoPlugin_6",
                            "fi-er-formplugin", new Object[0]);
                    }
                }
            }

            // Any other bill kind, or the parameter being off, opens normally.
            return null;
        } else {
            return null;
        }
    }

}
