/*
 * Drives the send-mail vendor function with a configuration map, a subject, a body and optional
 * attachment maps. It then inspects the message that the replaced smtp transport stored instead of
 * sending. Successful cases check the subject, the sender, the TO and CC recipients (including
 * display-name parsing), and the multipart layout. Failure cases check the error code raised for a
 * missing recipient list, an attachment that is not a map, and a malformed address.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * The smtp transport is replaced, through META-INF/javamail.providers, by one that keeps the
 * message instead of sending it.
 */
class SendMailTest {

    /**
     * The captured message sits in a static field, so each test must read it right after its own
     * send, before another send replaces it.
     */
    public static class CapturingTransport extends Transport {
        static Message sent;

        /**
         * JavaMail creates provider classes reflectively through a constructor taking a Session
         * and a URLName, so this signature is required.
         */
        public CapturingTransport(Session session, URLName urlname) {
            super(session, urlname);
        }

        /**
         * Reports a successful connection without contacting any host, whatever credentials the
         * configuration supplies.
         */
        @Override
        protected boolean protocolConnect(String host, int port, String user, String password) {
            return true;
        }

        /**
         * Keeps the message for inspection and ignores the resolved recipient addresses.
         */
        @Override
        public void sendMessage(Message message, Address[] addresses) {
            sent = message;
        }
    }

    private final XPathContext context = new Controller(new Configuration()).newXPathContext();

    /**
     * The fourth argument gathers the attachments into one sequence, which is empty when none are
     * given.
     */
    private Sequence send(DictionaryMap config, net.sf.saxon.om.Item... attachments) throws XPathException {
        Sequence[] args = {config, new StringValue("Report"), new StringValue("Body text"),
                new SequenceExtent.Of<>(attachments)};
        return VendorFunctionSetPE.getInstance().makeFunction("send-mail", 4).call(context, args);
    }

    /**
     * "to" holds two addresses as a sequence, and "cc" holds one address with a display name.
     */
    private static DictionaryMap config(String to) {
        DictionaryMap config = new DictionaryMap();
        config.initialPut("smtp-server", new StringValue("mail.example.com"));
        config.initialPut("from", new StringValue("sender@example.com"));
        config.initialPut("username", new StringValue("sender"));
        config.initialPut("to", new SequenceExtent.Of<>(List.of(new StringValue(to), new StringValue("b@example.com"))));
        config.initialPut("cc", new StringValue("Carl <c@example.com>"));
        return config;
    }

    @Test
    void messageIsAssembledForTheTransport() throws Exception {
        DictionaryMap attachment = new DictionaryMap();
        attachment.initialPut("setFilename", new StringValue("notes.txt"));
        attachment.initialPut("stringContent", new StringValue("attached"));
        // The function returns true once the transport has accepted the message.
        assertEquals(BooleanValue.TRUE, send(config("a@example.com"), attachment));

        MimeMessage m = (MimeMessage) CapturingTransport.sent;
        assertEquals("Report", m.getSubject());
        assertEquals(new InternetAddress("sender@example.com"), m.getFrom()[0]);
        // Both entries of the "to" sequence become TO recipients.
        assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
        assertEquals("c@example.com", ((InternetAddress) m.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        assertEquals("Carl", ((InternetAddress) m.getRecipients(Message.RecipientType.CC)[0]).getPersonal());
        // The attachment comes first at index 0 and the body text last at index 1.
        Multipart parts = (Multipart) m.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("notes.txt", parts.getBodyPart(0).getFileName());
        assertEquals("attached", parts.getBodyPart(0).getContent());
        assertEquals("Body text", parts.getBodyPart(1).getContent());
    }

    @Test
    void mailGoesOutWithoutUsernameToAnAddressWithoutName() throws Exception {
        DictionaryMap withoutUsername = new DictionaryMap();
        // The map is rebuilt without "username", because entries are only added with initialPut
        // here, never removed.
        config("<a@example.com>").keyValuePairs().forEach(p -> {
            if (!p.key.getStringValue().equals("username")) {
                withoutUsername.initialPut(p.key.getStringValue(), p.value);
            }
        });
        assertEquals(BooleanValue.TRUE, send(withoutUsername));
        // An angle-bracketed address with no name parses to the same InternetAddress as the bare
        // address.
        assertEquals(new InternetAddress("a@example.com"),
                CapturingTransport.sent.getRecipients(Message.RecipientType.TO)[0]);
    }

    @Test
    void badConfigurationAndAttachmentsAreReportedBeforeSending() {
        DictionaryMap noRecipients = config("a@example.com");
        DictionaryMap withoutTo = new DictionaryMap();
        // Copies every entry except "to", which leaves the message with no primary recipients.
        noRecipients.keyValuePairs().forEach(p -> {
            if (!p.key.getStringValue().equals("to")) {
                withoutTo.initialPut(p.key.getStringValue(), p.value);
            }
        });
        assertEquals("SXJM0001", assertThrows(XPathException.class, () -> send(withoutTo)).getErrorCodeLocalPart());
        // A plain string in the attachment sequence is rejected because each attachment must be a
        // map.
        assertEquals("SXJE0051", assertThrows(XPathException.class,
                () -> send(config("a@example.com"), new StringValue("not a map"))).getErrorCodeLocalPart());
        // The doubled @ makes "a@@example.com" an invalid address.
        assertEquals("SXJM0002", assertThrows(XPathException.class,
                () -> send(config("a@@example.com"))).getErrorCodeLocalPart());
    }
}
