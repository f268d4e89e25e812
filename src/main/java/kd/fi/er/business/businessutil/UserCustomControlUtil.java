package kd.fi.er.business.businessutil;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

/**
 * The mobile people picker (er_traveluserlist, an organization tree to drill down with a search): its custom
 * parameters "userOnly" (people only, or each with the department picked with him), "initOrgId" (the
 * organization it starts in), "org", "company", "isMulti" and "selected" (the ids picked already).
 */
public class UserCustomControlUtil {

    public static final String FORM_ID = "er_traveluserlist";

    /**
     * A picker of one person together with one of his departments (userOnly false), starting in the organization
     * orgId; it answers a JSON array of {id, dptId}.
     */
    public static FormShowParameter buildOrgUserFormShowParameter(Long companyId, boolean isMulti, List<Long> selected,
            Long orgId, CloseCallBack callBack) {
        FormShowParameter parameter = build(companyId, orgId, isMulti, selected, callBack);
        parameter.setCustomParam("userOnly", Boolean.FALSE);
        return parameter;
    }

    /** A picker of people (userOnly true), starting in the organization orgId; it answers a JSON array of {id}. */
    public static FormShowParameter buildUserFormShowParameter(IFormView view, Long companyId, Long orgId, boolean isMulti,
            List<?> selected, CloseCallBack callBack) {
        FormShowParameter parameter = build(companyId, orgId, isMulti, selected, callBack);
        parameter.setCustomParam("userOnly", Boolean.TRUE);
        return parameter;
    }

    private static FormShowParameter build(Long companyId, Long orgId, boolean isMulti, List<?> selected,
            CloseCallBack callBack) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("company", companyId);
        parameter.setCustomParam("initOrgId", orgId == null ? "0" : String.valueOf(orgId));
        parameter.setCustomParam("org", orgId);
        parameter.setCustomParam("isMulti", isMulti);
        List<Object> ids = new ArrayList<>();
        if (selected != null) {
            for (Object id : selected) {
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        parameter.setCustomParam("selected", ids);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }
}
