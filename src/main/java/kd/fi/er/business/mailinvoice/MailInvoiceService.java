/*
 * Reaches a mailbox over IMAP or IMAPS, either with the address and credential given or with a
 * stored mailbox configuration whose credential is decrypted first, and works on its inbox only. A
 * scan walks the inbox in order and filters each mail by sent date, by received date against the
 * last scan, and by invoice files or subject words. It skips mails already recorded under the same
 * Message-ID, saves each remaining mail as a record with one file row per invoice file, and then
 * stores the scan's start time. Content fetching finds a recorded mail again by its Message-ID and
 * extracts readable text from it. Every path opens its own store and read-only inbox and closes
 * both in finally blocks.
 */
package kd.fi.er.business.mailinvoice;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.search.MessageIDTerm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.mailinvoice.dto.MailCandidateDTO;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * Reaches a user's mailbox over IMAP: tests a sign-in, scans the inbox for mails carrying invoices (stored as mail
 * records, er_mailrecord, with their invoice files) and reads one recorded mail's full text.
 */
public class MailInvoiceService {

    /** The mailbox configurations (er_email_config). */
    public static final String CONFIG_ENTITY = "er_email_config";
    /** The mail records a scan keeps (er_mailrecord), one per mail, with the invoice files in "fileentry". */
    public static final String RECORD_ENTITY = "er_mailrecord";

    /**
     * Compared with the lower-cased text after a file name's last dot.
     */
    private static final String[] INVOICE_FILE_TYPES = {"pdf", "ofd", "xml"};
    /**
     * Matched as substrings of the lower-cased subject, so "Invoices" also matches.
     */
    private static final String[] INVOICE_WORDS = {"发票", "invoice"};
    /**
     * Applied to both the connect and the read timeout, so a server that does not answer fails
     * after 10 seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The only port that switches a plain "imap" protocol to "imaps".
     */
    private static final int IMAPS_PORT = 993;

    /** The credential as shown once stored: its first and last two characters, the rest stars. */
    public static String maskCredential(String credential) {
        // A null credential stays null, so a missing value does not read as stars.
        if (credential == null) {
            return null;
        }
        // Too short to show four characters: it is all stars, at least one, so "abc" gives "***"
        // and "" gives "*"; "12345678" reaches the line below and gives "12****78".
        if (credential.length() <= 4) {
            return StringUtils.repeat('*', Math.max(credential.length(), 1));
        }
        return credential.substring(0, 2) + StringUtils.repeat('*', credential.length() - 4)
                + credential.substring(credential.length() - 2);
    }

    /** Signs in to the mailbox and opens its inbox; fails with the server's reason. */
    public void testConnection(String providerType, String emailAddress, String credential, String server,
                               Integer port, String protocol) throws MessagingException {
        // Signs in with the given values as they are, without a stored configuration.
        Store store = connect(emailAddress, credential, server, port, protocol);
        try {
            Folder inbox = store.getFolder("INBOX");
            // Opening the inbox checks more than the sign-in: the mailbox must also be readable.
            inbox.open(Folder.READ_ONLY);
            inbox.close(false);
        } finally {
            // The store is closed whether or not the inbox opened.
            store.close();
        }
    }

    /**
     * Scans the inbox of a mailbox configuration for mails sent within the bounds (either may be empty) and, unless a
     * full scan is asked for, not received before the mailbox's last scan. A mail with an invoice file (pdf, ofd,
     * xml) or naming an invoice in its subject is a candidate; candidates not yet recorded are kept as mail records.
     * The mailbox's last scan time is then moved on.
     */
    public List<MailCandidateDTO> scanMailbox(MailScanRequestDTO request) throws MessagingException, IOException {
        DynamicObject config = loadConfig(request.getEmailConfigId());
        Date from = parseDate(request.getDateFrom(), false);
        Date to = parseDate(request.getDateTo(), true);
        Date lastScan = config.getDate("lastscantime");
        Date since = null;
        // The last scan narrows the scan only when it is later than the lower bound; a full scan,
        // or a lower bound after the last scan, uses the bounds alone.
        if (!request.isFullScan() && lastScan != null && (from == null || lastScan.after(from))) {
            since = lastScan;
        }
        // Taken before the inbox is read, so a mail that arrives during the scan is received after
        // the stored time and is looked at again next time; the Message-ID check keeps it from
        // being recorded twice.
        Date scanTime = TimeServiceHelper.getCurrentSystemTime();
        List<MailCandidateDTO> candidates = new ArrayList<>();
        Store store = connect(config);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            try {
                for (Message message : inbox.getMessages()) {
                    Date date = mailDate(message);
                    // The lower bound is inclusive and the upper bound exclusive; a mail with
                    // neither a sent nor a received date is never dropped by the bounds.
                    if (date != null && (from != null && date.before(from) || to != null && !date.before(to))) {
                        continue;
                    }
                    Date received = message.getReceivedDate();
                    // The last scan is compared with the received date, not the sent date, so an
                    // old mail that arrives late is still found.
                    if (since != null && received != null && received.before(since)) {
                        continue;
                    }
                    List<String> files = new ArrayList<>();
                    collectInvoiceFiles(message, files);
                    // A mail passes with either an invoice file or an invoice word in the subject;
                    // with only the word, its record has no file rows.
                    if (files.isEmpty() && !namesInvoice(message.getSubject())) {
                        continue;
                    }
                    // A mail without a Message-ID is not checked against earlier records.
                    String messageId = ((MimeMessage) message).getMessageID();
                    if (messageId != null && QueryServiceHelper.exists(RECORD_ENTITY, new QFilter[]{
                            new QFilter("emailconfig.id", "=", config.getPkValue()), new QFilter("messageid", "=", messageId)})) {
                        continue;
                    }
                    // Each candidate is saved as soon as it is found, so records written before a
                    // later failure stay saved.
                    candidates.add(record(config, message, messageId, date, files));
                }
            } finally {
                inbox.close(false);
            }
        } finally {
            store.close();
        }
        // Reached only when the whole inbox was read; if the scan throws, the last scan time stays
        // as it was.
        config.set("lastscantime", scanTime);
        SaveServiceHelper.save(new DynamicObject[]{config});
        return candidates;
    }

    /** A recorded mail as it is in the mailbox: "subject", "from", "date" and its text ("bodyText"). */
    public Map<String, Object> fetchMailContent(Long mailRecordId) throws MessagingException, IOException {
        // Only the configuration and Message-ID are needed; the mail itself is read again from the
        // server.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(RECORD_ENTITY, "id,emailconfig,messageid",
                new QFilter[]{new QFilter("id", "=", mailRecordId)});
        if (record == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("邮件记录不存在。", "MailInvoiceService_0",
                    "fi-er-business"));
        }
        // The configuration id is passed as text, matching the form value that scans use.
        DynamicObject config = loadConfig(String.valueOf(record.get("emailconfig_id")));
        Store store = connect(config);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            try {
                // The mail is found by its Message-ID header; when several mails match, the first
                // is used.
                Message[] found = inbox.search(new MessageIDTerm(record.getString("messageid")));
                if (found.length == 0) {
                    throw new IllegalStateException(ResManager.loadKDString("邮箱中已找不到该邮件。",
                            "MailInvoiceService_1", "fi-er-business"));
                }
                Message message = found[0];
                Map<String, Object> content = new HashMap<>();
                content.put("subject", message.getSubject());
                content.put("from", sender(message));
                content.put("date", mailDate(message));
                content.put("bodyText", bodyText(message));
                return content;
            } finally {
                inbox.close(false);
            }
        } finally {
            store.close();
        }
    }

    /**
     * Saves one mail record and returns its candidate; the record's id exists only after the save,
     * so the candidate is filled afterwards.
     */
    private MailCandidateDTO record(DynamicObject config, Message message, String messageId, Date date,
                                    List<String> files) throws MessagingException {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD_ENTITY);
        record.set("emailconfig_id", config.getPkValue());
        record.set("userid_id", config.get("userid_id"));
        record.set("messageid", messageId);
        record.set("subject", message.getSubject());
        record.set("sender", sender(message));
        record.set("maildate", date);
        DynamicObjectCollection fileRows = record.getDynamicObjectCollection("fileentry");
        for (String file : files) {
            fileRows.addNew().set("filename", file);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});

        MailCandidateDTO candidate = new MailCandidateDTO();
        candidate.setMailRecordId((Long) record.getPkValue());
        candidate.setMessageId(messageId);
        candidate.setSubject(message.getSubject());
        candidate.setFrom(sender(message));
        candidate.setDate(date);
        candidate.setFileNames(files);
        return candidate;
    }

    private static DynamicObject loadConfig(String configId) {
        DynamicObject config = null;
        // A null, blank or non-numeric id is treated as a missing configuration instead of failing
        // in Long.valueOf.
        if (StringUtils.isNumeric(configId)) {
            config = BusinessDataServiceHelper.loadSingle(CONFIG_ENTITY,
                    "id,emailaddress,encryptedcredential,encryptionkeyid,imapserver,imapport,protocol,userid,lastscantime",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(configId))});
        }
        if (config == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("邮箱配置不存在。", "MailInvoiceService_2",
                    "fi-er-business"));
        }
        return config;
    }

    private static Store connect(DynamicObject config) throws MessagingException {
        String encrypted = config.getString("encryptedcredential");
        String keyId = config.getString("encryptionkeyid");
        // Fails before any network call when no credential is stored.
        if (StringUtils.isBlank(encrypted) || StringUtils.isBlank(keyId)) {
            throw new IllegalStateException(ResManager.loadKDString("邮箱未保存授权码。", "MailInvoiceService_3",
                    "fi-er-business"));
        }
        return connect(config.getString("emailaddress"), CredentialEncryptor.decrypt(encrypted, keyId),
                config.getString("imapserver"), config.getInt("imapport"), config.getString("protocol"));
    }

    /** Signs in over IMAP; the providers' port 993 speaks IMAP over SSL. */
    private static Store connect(String emailAddress, String credential, String server, Integer port, String protocol)
            throws MessagingException {
        String storeProtocol = StringUtils.isBlank(protocol) ? "imap" : protocol.toLowerCase(Locale.ROOT);
        // Only a plain or blank protocol on port 993 is switched, so port 143 stays "imap" and an
        // explicit "imaps" is kept.
        if ("imap".equals(storeProtocol) && port != null && port == IMAPS_PORT) {
            storeProtocol = "imaps";
        }
        Properties props = new Properties();
        // The property names carry the store protocol, so the timeouts apply to the store that is
        // actually opened.
        props.setProperty("mail." + storeProtocol + ".connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
        props.setProperty("mail." + storeProtocol + ".timeout", String.valueOf(TIMEOUT_MILLIS));
        Store store = Session.getInstance(props).getStore(storeProtocol);
        // A null or 0 port becomes -1, which JavaMail reads as the protocol's default port.
        store.connect(server, port == null || port == 0 ? -1 : port, emailAddress, credential);
        return store;
    }

    private static Date mailDate(Message message) throws MessagingException {
        // The sent date is preferred; the received date is used only when the Date header is
        // missing.
        return message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
    }

    private static String sender(Message message) throws MessagingException {
        Address[] from = message.getFrom();
        if (from == null || from.length == 0) {
            return "";
        }
        // Only the first sender is used; toUnicodeString decodes an encoded display name.
        return from[0] instanceof InternetAddress ? ((InternetAddress) from[0]).toUnicodeString() : from[0].toString();
    }

    /**
     * The subject is lower-cased on each pass; this affects only the English word.
     */
    private static boolean namesInvoice(String subject) {
        if (subject == null) {
            return false;
        }
        for (String word : INVOICE_WORDS) {
            if (subject.toLowerCase(Locale.ROOT).contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks multipart parts depth first, so file names keep the order of the mail; a non-multipart
     * part without a file name adds nothing.
     */
    private static void collectInvoiceFiles(Part part, List<String> files) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectInvoiceFiles(multipart.getBodyPart(i), files);
            }
            return;
        }
        String name = part.getFileName();
        if (name == null) {
            return;
        }
        // Decodes MIME encoded-word names, so a name sent in encoded form is matched and stored
        // readable.
        name = MimeUtility.decodeText(name);
        // A name without a dot yields "", which matches no type; "A.PDF" yields "pdf" and is kept
        // once.
        String type = StringUtils.substringAfterLast(name, ".").toLowerCase(Locale.ROOT);
        for (String invoiceType : INVOICE_FILE_TYPES) {
            if (invoiceType.equals(type)) {
                files.add(name);
                return;
            }
        }
    }

    /**
     * Plain text that is not an attachment is returned as it is.
     */
    private static String bodyText(Part part) throws MessagingException, IOException {
        if (part.isMimeType("text/plain") && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            String html = null;
            for (int i = 0; i < multipart.getCount(); i++) {
                Part child = multipart.getBodyPart(i);
                // The first HTML child is set aside with its tags removed, so plain text in a
                // later child still wins; for a text/plain and text/html alternative the plain
                // text is returned.
                if (child.isMimeType("text/html") && html == null) {
                    html = String.valueOf(child.getContent()).replaceAll("<[^>]*>", "");
                    continue;
                }
                String text = bodyText(child);
                if (!text.isEmpty()) {
                    return text;
                }
            }
            // The stripped HTML is used only when no child yields any text; otherwise the result
            // is "".
            return html == null ? "" : html;
        }
        if (part.isMimeType("text/html")) {
            return String.valueOf(part.getContent()).replaceAll("<[^>]*>", "");
        }
        return "";
    }

    /**
     * A bound of the scan from the form's value: a date as the form gives it (Date.toString), or yyyy-MM-dd with or
     * without a time. An upper bound without a time reaches to the end of that day.
     */
    private static Date parseDate(String text, boolean upper) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Tried in order; the second value marks whether the form carries a time ("t") or only a
        // date ("d").
        String[][] formats = {{"EEE MMM dd HH:mm:ss zzz yyyy", "t"}, {"yyyy-MM-dd HH:mm:ss", "t"}, {"yyyy-MM-dd", "d"}};
        for (String[] format : formats) {
            try {
                // Locale.US lets the Date.toString form parse its English day and month names on
                // any server, and non-lenient parsing rejects values such as month 13 instead of
                // rolling them over.
                SimpleDateFormat parser = new SimpleDateFormat(format[0], Locale.US);
                parser.setLenient(false);
                Date date = parser.parse(text.trim());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // A time form at exactly 00:00:00 also counts as a whole day, so an upper bound
                // entered as midnight reaches to the end of that day.
                boolean wholeDay = "d".equals(format[1]) || calendar.get(Calendar.HOUR_OF_DAY) == 0
                        && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0;
                if (upper && wholeDay) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    return calendar.getTime();
                }
                // An upper bound with a time moves one second later, so with the exclusive check a
                // mail sent at 18:30:00 is kept when the bound is 18:30:00; a lower bound is used
                // as parsed.
                return upper ? new Date(date.getTime() + 1000L) : date;
            } catch (ParseException e) {
                // try the next form
            }
        }
        // Reached only when none of the three forms parses; the message names the rejected text.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("日期格式不正确：%s",
                "MailInvoiceService_4", "fi-er-business"), text));
    }
}
