package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Draws (a bill pulling the rows of earlier bills through a convert rule) started from a bill page.
 */
public class BotpDrawServiceUtil {

    /** The draw of the picked rows of a source entity into the page's bill through the given rule. */
    public static DrawArgs buildDrawArgs(String sourceEntity, String targetEntity, IFormView view,
                                         ListSelectedRowCollection rows, String ruleId) {
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        args.setTargetPageId(view.getPageId());
        args.setSelectedRows(rows);
        return args;
    }

    /** Adds the bills a successful draw made to the list. */
    public static void dealResult(ConvertOperationResult result, List<DynamicObject> resultList, BillEntityType type) {
        resultList.addAll(result.getTargets());
    }
}
