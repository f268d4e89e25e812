// Stand-in for the outside mail servers the app reaches: a real in-process IMAP server (GreenMail) on this
// machine's loopback, holding the mailboxes and mails the run gives under "mailserver".
package host;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class MailServer implements AutoCloseable {
    private final GreenMail server;

    private MailServer(GreenMail server) {
        this.server = server;
    }

    /** The text that stands, in a run's stored rows, for the port the mail server listens on. */
    public static final String PORT_SETTING = "${mailserver.port}";

    /**
     * Starts the IMAP server of a run's "mailserver": {"accounts": [{"email", "password", "mails": [{"from",
     * "subject", "date", "received", "messageId", "text", "attachments": [{"name", "type", "content"}]}]}]} on a
     * free port of the loopback, and puts that port in the run's stored rows ("db") where they say
     * "${mailserver.port}"; null when the run has none. A mail arrives in the inbox at its "received" time, else
     * when it was sent ("date").
     */
    public static MailServer start(JSONObject config, JSONObject db) {
        if (config == null) {
            return null;
        }
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        server.start();
        MailServer mail = new MailServer(server);
        if (db != null) {
            pointAt(db, server.getImap().getPort());
        }
        try {
            JSONArray accounts = config.getJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.size(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                String email = account.getString("email");
                GreenMailUser user = server.setUser(email, email, account.getString("password"));
                MailFolder inbox = server.getManagers().getImapHostManager().getInbox(user);
                JSONArray mails = account.getJSONArray("mails");
                for (int m = 0; mails != null && m < mails.size(); m++) {
                    JSONObject sent = mails.getJSONObject(m);
                    Object received = sent.get("received") != null ? sent.get("received") : sent.get("date");
                    inbox.appendMessage(message(email, sent), new Flags(),
                            received == null ? new Date() : Values.toDate(received));
                }
            }
        } catch (Exception e) {
            mail.close();
            throw new IllegalStateException("cannot fill the mail server", e);
        }
        return mail;
    }

    private static void pointAt(Object value, int port) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : object.keySet()) {
                if (PORT_SETTING.equals(object.get(key))) {
                    object.put(key, port);
                } else {
                    pointAt(object.get(key), port);
                }
            }
        } else if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                pointAt(item, port);
            }
        }
    }

    private static MimeMessage message(String to, JSONObject mail) throws Exception {
        final String messageId = mail.getString("messageId");
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties())) {
            @Override
            protected void updateMessageID() throws javax.mail.MessagingException {
                if (messageId == null) {
                    super.updateMessageID();
                } else {
                    setHeader("Message-ID", messageId);
                }
            }
        };
        message.setFrom(new InternetAddress(mail.getString("from")));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(mail.getString("subject"), "UTF-8");
        if (mail.get("date") != null) {
            message.setSentDate(Values.toDate(mail.get("date")));
        }
        MimeMultipart content = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(mail.getString("text") == null ? "" : mail.getString("text"), "UTF-8");
        content.addBodyPart(text);
        JSONArray attachments = mail.getJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.size(); i++) {
            JSONObject file = attachments.getJSONObject(i);
            MimeBodyPart part = new MimeBodyPart();
            String content0 = file.getString("content") == null ? "" : file.getString("content");
            part.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(
                    content0.getBytes(StandardCharsets.UTF_8), file.getString("type") == null
                    ? "application/octet-stream" : file.getString("type"))));
            part.setFileName(file.getString("name"));
            part.setDisposition(MimeBodyPart.ATTACHMENT);
            content.addBodyPart(part);
        }
        message.setContent(content);
        message.saveChanges();
        return message;
    }

    @Override
    public void close() {
        server.stop();
    }
}
