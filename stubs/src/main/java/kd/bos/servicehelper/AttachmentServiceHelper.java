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

    /**
     * Moves a file from the temporary file cache to the file service, under the app, form and bill: its path
     * there ("/app/formId/pkId/name"); the move is noted among the store's changes with the file's size.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        byte[] bytes = kd.bos.cache.TempFileCache.get(tempUrl);
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + name;
        Store.current().changes().add("file " + path + " (" + (bytes == null ? 0 : bytes.length) + " bytes)");
        return path;
    }

    /** Stores attachments of a bill under the panel's key (rows of "bos_attachment"), each noted among the changes. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("formid", formId);
            row.put("pkid", pkId);
            row.put("attachkey", attachKey);
            row.put("uid", attachment.get("uid"));
            row.put("name", attachment.get("name"));
            row.put("url", attachment.get("url"));
            row.put("size", attachment.get("size"));
            Store.current().rows("bos_attachment").add(row);
            Store.current().changes().add("insert bos_attachment " + row);
        }
    }
}
