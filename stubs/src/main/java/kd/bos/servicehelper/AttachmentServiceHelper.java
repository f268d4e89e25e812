// Stand-in for the host platform: attachments of bills, rows of "bos_attachment" in the store
// (formid, pkid, attachkey and the attachment's own values: name, url, previewurl, size, ...).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean includeTemp) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : Store.current().rows("bos_attachment")) {
            if (formId.equals(row.get("formid")) && Values.compare(row.get("pkid"), pkId) == 0
                    && (attachKey == null || attachKey.equals(row.get("attachkey")))) {
                Map<String, Object> att = new LinkedHashMap<>(row);
                att.remove("formid");
                att.remove("pkid");
                att.remove("attachkey");
                list.add(att);
            }
        }
        return list;
    }
}
