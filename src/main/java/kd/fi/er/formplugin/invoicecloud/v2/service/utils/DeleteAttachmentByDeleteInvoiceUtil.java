package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * Attachments that go with invoices deleted from a bill before it is saved (the Xh invoice cloud): the invoices'
 * serial numbers and the attachments' uids are kept in the page cache of the view with the panel, and the
 * attachments are taken off the panel.
 */
public class DeleteAttachmentByDeleteInvoiceUtil {

    /** Page cache key of the serial numbers of the invoices deleted before saving (a json array). */
    public static final String TEMP_DELETE_SERIALNO = "cache_serialno_tempdelete_invoice";
    /** Page cache key of the uids of the attachments taken off with them (a json array). */
    public static final String TEMP_DELETE_ATTACH = "cache_attach_tempdelete_invoice";

    /** The serial numbers of the invoices deleted before saving on the view; empty when none (or no view). */
    public static Set<String> getTempDeleteSerialno(IFormView view) {
        return readSet(view == null ? null : view.getPageCache(), TEMP_DELETE_SERIALNO);
    }

    /** Takes the attachments off the panel, keeping their uids among those deleted with invoices. */
    public static void removeAttachmentByInvoice(IFormView view, AttachmentPanel panel, List<Map<String, Object>> attachments) {
        IPageCache pageCache = view.getPageCache();
        Set<String> uids = readSet(pageCache, TEMP_DELETE_ATTACH);
        for (Map<String, Object> attachment : attachments) {
            uids.add(String.valueOf(attachment.get("uid")));
            panel.remove(attachment);
        }
        pageCache.put(TEMP_DELETE_ATTACH, JSON.toJSONString(uids));
    }

    private static Set<String> readSet(IPageCache pageCache, String key) {
        Set<String> set = new HashSet<>();
        if (pageCache == null) {
            return set;
        }
        String value = pageCache.get(key);
        if (StringUtils.isNotBlank(value)) {
            set.addAll(JSON.parseArray(value, String.class));
        }
        return set;
    }
}
