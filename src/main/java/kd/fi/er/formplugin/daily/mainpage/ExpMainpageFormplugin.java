/*
 * Hides one dashboard card when reimbursement control is off. resetGridContainerLayout takes the
 * grid layout JSON and passes it through processLayout, logging it before and after. It then
 * resets the "gridcontainerap" control with the result. processLayout finds the company of the
 * current user's non-part-time department. Unless reimbursement control is enabled for that
 * company, it sets one card's width and height to zero so the card takes no space.
 */
package kd.fi.er.formplugin.daily.mainpage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 首页动态表单
 */

public class ExpMainpageFormplugin extends GridContainerPlugin {
    private static final Log log = LogFactory.getLog(ExpMainpageFormplugin.class);
    @Override
    public void resetGridContainerLayout(String layout) {
        GridContainer gc = this.getView().getControl("gridcontainerap");
        // 报销控制卡片
        log.info("处理前的layout:" +layout);
        layout = processLayout(layout);
        log.info("处理后的layout:" +layout);
        gc.reset(layout);
    }

    /**
     * 处理layout，当后台未开启"报销控制"时，隐藏报销控制卡片
     */
    private String processLayout(String layout) {
        // 获取当前用户所属非兼职部门的上级或平级公司
        Long companyId = ErCommonUtils.getCompany(Long.valueOf(RequestContext.get().getUserId()));
        // isControl stays false when no company is found, so a user without a company always gets
        // the card hidden.
        boolean isControl = false;
        if(companyId ==null) {
            log.warn("当前用户的非兼职部门找不到上级或平级公司");
        }else {
            isControl = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
        }
        if(isControl) {
            return layout;
        }
        JSONArray layoutJsons = JSON.parseArray(layout);
        // Only the first entry whose "i" equals the fixed card id is changed, and the loop stops
        // there. If no entry matches, the array is serialised back unchanged.
        for (int i = 0; i < layoutJsons.size(); i++) {
            JSONObject layoutJson = layoutJsons.getJSONObject(i);
            String cardIndex = layoutJson.getString("i");
            if (StringUtils.equals(cardIndex, "503433489312418816")) {
                layoutJson.put("w", 0);
                layoutJson.put("h", 0);
                break;
            }
        }
        return layoutJsons.toJSONString();
    }
}
