/*
 * Shows the current user's travel standards: the allowed seat classes for air, train and ship go
 * into three labels, and a bill list shows only the accommodation standards that apply to that
 * user. Both the user's company and the high-season setting come from TripStandardUtils and
 * SystemParamterUtil. preOpenForm runs first and can cancel the form or switch it to view mode.
 * initAccmodation then fills the labels through getVehicleStdByUserIDAndVehicleType and
 * unionArrays, and it installs the list filter.
 */
package kd.fi.er.formplugin.daily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 我的差旅标准
 */
public class ErMyTripStandardPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log log = LogFactory.getLog(ErMyTripStandardPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if (e.getSource() instanceof FormShowParameter) {
            // Only a form opened in ADDNEW status is checked; forms opened in any other status
            // pass through unchanged.
            if (((FormShowParameter) e.getSource()).getStatus().equals(OperationStatus.ADDNEW)) {
                Long companyId = TripStandardUtils.getCurrentUserCompanyId();
                if (null == companyId) {
                    // Opening is cancelled when no company can be found for the current user,
                    // because every standard lookup below needs a company id.
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                            "CoreBaseBillEdit_0", "fi-er-formplugin"));
                    return;
                }
                boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
                // When the company has not enabled high-season standards, the form is forced to
                // VIEW status, so it opens read-only.
                if (!isOpenHighSeason) {
                    ((FormShowParameter) e.getSource()).setStatus(OperationStatus.VIEW);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // initAccmodation runs from both registerListener and afterCreateNewData, so the labels
        // and the list filter are set up on either path.
        initAccmodation();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initAccmodation();
    }

    /**
     * 加载住宿标准数据
     */
    protected void initAccmodation() {
        Long userID = Long.valueOf(RequestContext.get().getUserId());
        Long companyId = TripStandardUtils.getCurrentUserCompanyId();
        boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        (this.getModel()).setValue("highseasontripstd", isOpenHighSeason);
        log.info(String.format("当前用户为：%d, 当前用户非兼职部门所在公司为：%d,所在组织:%d", userID, companyId,
                RequestContext.get().getOrgId()));
        // With no company, only an error notification is shown; the labels keep their defaults and
        // no filter is added to the list.
        if (null == companyId) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前用户“%1$s”所在组织“%2$s”未查询其所在的公司，请设置公司。", "ErMyTripStandardPlugin_0", "fi-er-formplugin"), userID, Long.valueOf(RequestContext.get().getOrgId())));
        } else {
            String airStd = this.getVehicleStdByUserIDAndVehicleType(userID, "air", companyId);
            // An empty result, whether from no standard or from no named seats, shows the
            // localized "no standard set yet" text instead of a blank label.
            this.getLable("lab_planestd").setText(StringUtils.isEmpty(airStd) ? ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1", "fi-er-formplugin") : airStd);
            String trainStd = this.getVehicleStdByUserIDAndVehicleType(userID, "train", companyId);
            this.getLable("lab_trainstd").setText(StringUtils.isEmpty(trainStd) ? ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1", "fi-er-formplugin") : trainStd);
            String shipStd = this.getVehicleStdByUserIDAndVehicleType(userID, "ship", companyId);
            this.getLable("lab_shipstd").setText(StringUtils.isEmpty(shipStd) ? ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1", "fi-er-formplugin") : shipStd);
            IErTripStdService tripStdService = new ErTripStdServiceImp();
            DynamicObject[] accmodationStds = tripStdService.getAccmodationStdByUserId(userID, companyId);
            BillList billList = (BillList)this.getControl("billlistap");
            // The listener runs when the list applies its filters and uses the accmodationStds
            // array captured here, so the standards are queried once per call and not once per
            // refresh.
            billList.addSetFilterListener(new SetFilterListener() {
                public void setFilter(SetFilterEvent setFilterEvent) {
                    if (accmodationStds != null && accmodationStds.length > 0) {
                        // The list is limited to the primary keys of the standards the service
                        // returned, and the rows are ordered by number.
                        setFilterEvent.getQFilters().add(new QFilter("id", "in", Arrays.stream(accmodationStds).map((acc) -> {
                            return acc.getPkValue();
                        }).collect(Collectors.toList())));
                        setFilterEvent.setOrderBy("number");
                    } else {
                        // With no standards, the condition "id is null" is added instead of
                        // leaving the list unfiltered.
                        setFilterEvent.getQFilters().add(QFilter.of("id is null"));
                    }

                }
            });
        }
    }

    protected String getVehicleStdByUserIDAndVehicleType(Long userId, String vehicleType, Long companyId) {
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        // A null standard for this vehicle type gives an empty string, which the caller turns into
        // the fallback text.
        DynamicObject vehicleStd = tripStdService.getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
        if (vehicleStd == null) {
            return "";
        } else {
            ArrayList<String> strings = new ArrayList<>();

            for (DynamicObject seat : vehicleStd.getDynamicObjectCollection("seats")) {
                DynamicObject fbasedataid = (DynamicObject)seat.get("fbasedataid");
                // Seat rows without linked base data are skipped, so only named seat classes end
                // up in the text.
                if (fbasedataid != null) {
                    strings.add(fbasedataid.getLocaleString("name").toString());
                }
            }

            // The names are joined in seat-row order, e.g. seats A and B give "A、 B".
            return unionArrays(strings, "、 ");
        }
    }

    /**
     * 字符串拼接
     * @param strs 字符串集合
     * @param split 分隔符
     * @return 拼接后的字符串
     */
    protected static String unionArrays(List<String> strs, String split) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list gives "" and a single element is returned as it is; only two or
        // more elements go through the builder.
        if (strs != null && strs.size() != 0) {
            if (strs.size() == 1) {
                return (String)strs.get(0);
            } else {
                strs.forEach((s) -> {
                    sb.append(s);
                    sb.append(split);
                });
                // Every element is followed by the separator, and the text is then cut at the last
                // separator. For ["A","B"] with "、 ", the builder holds "A、 B、 ", the last
                // separator starts at index 4, and the result is "A、 B".
                return sb.subSequence(0, sb.lastIndexOf(split)).toString();
            }
        } else {
            return "";
        }
    }

    protected Label getLable(String key) {
        // The cast assumes the control under this key is a Label; any other control type throws
        // ClassCastException.
        return (Label)this.getView().getControl(key);
    }
}
