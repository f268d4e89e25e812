package kd.fi.er.business.trip.v2.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Results of the AI platform's OCR classification of invoice attachments. A task (started with
 * OcrClassifierService.classifyFilesForOpenApi) answers as JSON: {"status": "finished"|"running", "data":
 * [{"url": ..., "fields": {name: value}}]}, one item per attachment.
 */
public class AttachmentOcrUtils {

    private static final String FINISHED = "finished";

    private static JSONObject taskResult(String taskId) {
        Object answer = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService",
                "queryClassifyResultForOpenApi", taskId);
        if (answer == null || answer.toString().trim().isEmpty()) {
            return null;
        }
        return answer instanceof JSONObject ? (JSONObject) answer : JSONObject.parseObject(answer.toString());
    }

    /**
     * How many of the tasks the OCR service has finished: "total" and "finished". A task it does not know
     * counts as not finished.
     */
    public static Map<String, Integer> isFinishParse(Set<String> taskIds) {
        int finished = 0;
        for (String taskId : taskIds) {
            JSONObject result = taskResult(taskId);
            if (result != null && FINISHED.equals(result.getString("status"))) {
                finished++;
            }
        }
        Map<String, Integer> map = new HashMap<>();
        map.put("total", taskIds.size());
        map.put("finished", finished);
        return map;
    }

    /**
     * Writes a finished task's recognized fields into the entry rows of that task whose attachment url matches,
     * for the fields the entry has (dates given as yyyy-MM-dd), and marks the task's rows recognized (ocrstatus 1).
     */
    public static void parseAttachmentContent(String taskId, IDataModel model, String entryKey) throws ParseException {
        JSONObject result = taskResult(taskId);
        if (result == null || !FINISHED.equals(result.getString("status"))) {
            return;
        }
        JSONArray items = result.getJSONArray("data");
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int row = 0; row < rows.size(); row++) {
            DynamicObject entry = rows.get(row);
            if (!taskId.equals(entry.getString("taskid"))) {
                continue;
            }
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (!String.valueOf(item.getString("url")).equals(entry.getString("attachurl"))) {
                    continue;
                }
                JSONObject fields = item.getJSONObject("fields");
                for (String name : fields == null ? new JSONObject().keySet() : fields.keySet()) {
                    IDataEntityProperty p = entry.getDynamicObjectType().getProperty(name);
                    if (p == null) {
                        continue;
                    }
                    Object value = fields.get(name);
                    if (p.getPropertyType() == Date.class && value != null) {
                        value = value.toString().trim().isEmpty() ? null
                                : new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
                    }
                    model.setValue(name, value, row);
                }
            }
            model.setValue("ocrstatus", "1", row);
        }
    }
}
