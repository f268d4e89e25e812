// Stand-in for the host platform: push-down of picked source rows through the app's convert rule.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;

public class ConvertServiceHelper {
    /** Runs the rule source-target on the picked bills; each target made waits in a cached page. */
    public static ConvertOperationResult push(PushArgs args) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            if (!ids.contains(row.getPrimaryKeyValue())) {
                ids.add(row.getPrimaryKeyValue());
            }
        }
        ConvertOperationResult result = new ConvertOperationResult();
        List<DynamicObject> targets = Host.pushFromView(args.getSourceEntityNumber(), args.getTargetEntityNumber(), ids);
        if (targets == null) {
            result.setMessage("no convert rule " + args.getSourceEntityNumber() + " -> " + args.getTargetEntityNumber());
            return result;
        }
        result.setSuccess(true);
        for (int i = 0; i < targets.size(); i++) {
            result.getTargets().add(targets.get(i));
            result.getCachePageIds().add(args.getTargetEntityNumber() + "-push-" + (i + 1));
        }
        return result;
    }

    /** Draws the picked source rows into the bill on the target page through the rule named in the arguments. */
    public static ConvertOperationResult draw(kd.bos.entity.botp.runtime.DrawArgs args) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            if (!ids.contains(row.getPrimaryKeyValue())) {
                ids.add(row.getPrimaryKeyValue());
            }
        }
        ConvertOperationResult result = new ConvertOperationResult();
        List<DynamicObject> targets = Host.drawFromView(args.getRuleId(), args.getSourceEntityNumber(),
                args.getTargetEntityNumber(), ids, args.getTargetPageId());
        if (targets == null) {
            result.setMessage("no convert rule " + args.getSourceEntityNumber() + " -> " + args.getTargetEntityNumber());
            return result;
        }
        result.setSuccess(true);
        result.getTargets().addAll(targets);
        return result;
    }
}
