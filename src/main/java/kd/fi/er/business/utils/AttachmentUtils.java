package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;

/**
 * Attachments of invoices as the attachment panel takes them.
 */
public class AttachmentUtils {

    /** The file types of invoice attachments, by the type the invoice cloud gives, with their file extension. */
    public enum AttType {
        PDF("pdf", "pdf"), OFD("ofd", "ofd"), XML("xml", "xml"), JPG("jpg", "jpg"), JPEG("jpeg", "jpg"),
        PNG("png", "png"), BMP("bmp", "bmp"), ZIP("zip", "zip");

        private final String type;
        private final String ext;

        AttType(String type, String ext) {
            this.type = type;
            this.ext = ext;
        }

        /** The extension of the type (ignoring case); null when the type is not known. */
        public static String getExtByType(String type) {
            for (AttType attType : values()) {
                if (attType.type.equalsIgnoreCase(type)) {
                    return attType.ext;
                }
            }
            return null;
        }
    }

    /**
     * An invoice-cloud attachment as the panel's upload data (uid: the invoice-attachment prefix and the serial
     * number, name, type, url); null when it has no address.
     */
    public static Map<String, Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment) {
        if (attachment == null || attachment.getUrl() == null || attachment.getUrl().trim().isEmpty()) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(16);
        long now = System.currentTimeMillis();
        map.put("uid", AttachmentCountUtils.getAttachmentUidPrefix() + attachment.getSerialNo());
        map.put("name", attachment.getFileName());
        map.put("type", AttachVo.extensionOf(attachment.getFileName()));
        map.put("url", attachment.getUrl());
        map.put("status", "success");
        map.put("client", "web");
        map.put("lastModified", now);
        map.put("createdate", now);
        return map;
    }
}
