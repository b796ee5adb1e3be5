/*
 * Sends one email message from inside an XPath evaluation and returns true once the mailer's send
 * call completes. The call reads a configuration map, a subject, a body and optional attachments.
 * The map is validated against a static option schema and then turned into JavaMail session
 * properties, recipient lists and sender details for a Mailer2 instance. Attachments are built
 * from map items one at a time, and a node body is serialized as indented HTML text before
 * sending. Failures surface as XPathExceptions with SXJM or SXJE error codes.
 */
package com.welromex.functions.extfn;

import com.sun.mail.util.MailSSLSocketFactory;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This class allows sending of email from within a Saxon transformation.
 */

public class SendMail extends SystemFunction {

    /**
     * Option schema shared by every call. smtp-server and to are required. cc and bcc default to
     * empty, html and ssl to false, and port to 25. from, username, password and realname have no
     * default, so they are absent when not supplied.
     */
    public static OptionsParameter OPTION_DETAILS;

    static {
        OptionsParameter op = new OptionsParameter();
        op.addRequiredOption("smtp-server", SequenceType.SINGLE_STRING);
        op.addRequiredOption("to", SequenceType.STRING_SEQUENCE);
        op.addAllowedOption("cc", SequenceType.STRING_SEQUENCE, EmptyAtomicSequence.getInstance());
        op.addAllowedOption("bcc", SequenceType.STRING_SEQUENCE, EmptyAtomicSequence.getInstance());
        op.addAllowedOption("from", SequenceType.SINGLE_STRING);
        op.addAllowedOption("username", SequenceType.SINGLE_STRING);
        op.addAllowedOption("password", SequenceType.SINGLE_STRING);
        op.addAllowedOption("realname", SequenceType.SINGLE_STRING);
        op.addAllowedOption("html", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        op.addAllowedOption("ssl", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        op.addAllowedOption("port", SequenceType.SINGLE_INTEGER, new Int64Value(25));
        // A required option that is missing is reported with this code.
        op.setErrorCodeForAbsentValue("SXJM0001");
        // Lets string values stand in for typed options, so a port given as the string 587 or html
        // given as the string true can still be cast to integer or boolean.
        op.setAllowCastFromString(true);
        OPTION_DETAILS = op;
    }

    @Override
    public int getSpecialProperties(Expression[] ignoredArguments) {
        return 0; // effectively nondeterministic because of side-effecting operations.
    }

    /**
     * Check a property held in an email configuration map.
     * @param context the XPath dynamic context
     * @param emailItemMap the map holding the property
     * @param keyStr - the name of the key
     * @param errorMessage - the error message if the key can't be found, or null to return null instead
     * @param seqType the required type of the value
     * @return the grounded value matched for the key
     * @throws XPathException if the value is missing or has the wrong type and an error message is given
     */
    private static GroundedValue checkMailProperty(XPathContext context, MapItem emailItemMap, String keyStr, String errorMessage, SequenceType seqType)
            throws XPathException{
        GroundedValue groundedValue;
        // Every failure in this block is caught below, including the type-mismatch error raised
        // here. A caller therefore sees either null, when errorMessage is null, or a plain
        // XPathException carrying only errorMessage.
        try {
            Sequence tester = emailItemMap.get(new StringValue(keyStr));
            groundedValue = tester.materialize();
            if (seqType.matches(groundedValue, context.getConfiguration().getTypeHierarchy())) {
                return groundedValue;
            } else {
                throw new XPathException("saxon:send-mail error: Invalid type for email configuration option " + keyStr, "SXJM0001", context);
            }

        } catch (Exception e) {
            if (errorMessage == null) {
                return null;
            }
            throw new XPathException(errorMessage);
        }
    }

    /**
     * Parse an email address string,and return an InternetAddress
     * @param addrStr the address, optionally in the form "name &lt;address&gt;"
     * @param context the XPath dynamic context
     * @return InternetAddress
     * @throws XPathException if the address cannot be parsed
     */
    private static InternetAddress parseInternetAddress(String addrStr, XPathContext context) throws XPathException {
        String personalName;
        String address;
        // Splitting Name <addr> on the bracket gives the parts Name and addr>. The name is
        // trimmed, and the last character of the second part is dropped to leave addr, so the text
        // is expected to end with the closing bracket.
        if (addrStr.contains("<")) {
            String[] splitStr = addrStr.split("<");

            personalName = splitStr[0].trim();
            address = splitStr[1].substring(0, splitStr[1].length() - 1);

            try {
                // This constructor declares only an encoding failure of the personal name, so that
                // is the one case caught here.
                return new InternetAddress(address, personalName);
            } catch (UnsupportedEncodingException e) {
                throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJM0002", context);
            }
        } else {
            // Just the email - no personal name
            try {
                // The single-argument constructor parses and checks the address, raising
                // AddressException for malformed text.
                return new InternetAddress(addrStr);
            } catch (AddressException e) {
                throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJM0002", context);
            }
        }
    }


    /**
     * Create an array of InternetAddresses (a recipient list)
     * @param seq the address strings
     * @param context the XPath dynamic context
     * @return an array of recipients (internet address)
     * @throws XPathException if an address is invalid
     */
    private static InternetAddress[] createRecipients(Sequence seq, XPathContext context) throws XPathException {
        Item item;
        SequenceIterator iter = seq.iterate();
        List<InternetAddress> recipient = new ArrayList<>();

        // Addresses keep the order of the input sequence. Any failure, including one that already
        // carries SXJM0002, is rewrapped with the sendMail Error prefix. An empty sequence yields
        // an empty array.
        while ((item = iter.next()) != null) {
            try {
                recipient.add(parseInternetAddress(item.getStringValue(), context));
            } catch (Exception e) {
                throw new XPathException("sendMail Error:" + e.getMessage(), "SXJM0002", context);
            }
        }
        return recipient.toArray(new InternetAddress[0]);
    }

    /**
     * Create a body part (attachment).
     * @param context the XPath dynamic context
     * @param item a map describing the attachment
     * @return the created attachment
     * @throws XPathException if the attachment description is invalid
     * @throws MessagingException if the body part cannot be built
     */
    private static BodyPart createAttachment(XPathContext context, Item item) throws XPathException, MessagingException {

        // Keys are examined in a fixed order: setFilename, then contentFromFile, then
        // contentFromURI, and last stringContent or, only if that is absent, contentFromString.
        // The first content key found builds and returns the body part, so later content keys in
        // the same map are ignored.
        if (item instanceof MapItem) {
            Item setNameItem;
            String setFileName = null;
            MapItem tester = (MapItem) item;

            BodyPart attachmentItem = new MimeBodyPart();

            if (tester.get(StringValue.bmp("setFilename")) != null) {
                setNameItem = (Item) checkMailProperty(context, tester, "setFilename", null, SequenceType.SINGLE_STRING);
                setFileName = setNameItem.getStringValue();
                attachmentItem.setFileName(setFileName);
            }

            String otherStr = null;

            if (tester.get(StringValue.bmp("contentFromFile")) != null) {
                otherStr = checkMailProperty(context, tester, "contentFromFile", null, SequenceType.SINGLE_STRING).getUnicodeStringValue().toString();
                if (otherStr != null) {
                    DataSource source = new FileDataSource(otherStr);
                    attachmentItem.setDataHandler(new DataHandler(source));
                    // Without an explicit setFilename, the attachment takes the name reported by
                    // the file data source, which is the last part of the path.
                    if (setFileName == null)
                        attachmentItem.setFileName(source.getName());
                    return attachmentItem;
                }
            }

            if (tester.get(StringValue.bmp("contentFromURI")) != null) {
                otherStr = ((Item) checkMailProperty(context, tester, "contentFromURI", null, SequenceType.SINGLE_STRING)).getUnicodeStringValue().toString();
                if (otherStr != null) {
                    URL uri;
                    try {
                        uri = new URL(otherStr);
                    } catch (MalformedURLException e) {
                        throw new XPathException("Error in attachment value cotnentFromURL: " + e.getMessage(), "SXJE0051", context);
                    }
                    attachmentItem.setDataHandler(new DataHandler(uri));
                    return attachmentItem;
                }
            }

            if (tester.get(StringValue.bmp("stringContent")) != null) {
                otherStr = ((Item) checkMailProperty(context, tester, "stringContent", null, SequenceType.SINGLE_STRING)).getUnicodeStringValue().toString();
                if (otherStr != null) {
                    attachmentItem.setText(otherStr);
                    return attachmentItem;
                }
            } else if (tester.get(StringValue.bmp("contentFromString")) != null) {
                otherStr = ((Item) checkMailProperty(context, tester, "contentFromString", null, SequenceType.SINGLE_STRING)).getUnicodeStringValue().toString();
                if (otherStr != null) {
                    attachmentItem.setText(otherStr);
                    return attachmentItem;
                }
            }

            // Reached when the map has none of the content keys, whether or not setFilename was
            // given.
            throw new XPathException("Invalid name/number of arguments  for attachment map", "SXJE0051", context);


        } else {
            throw new XPathException("saxon:send-mail error: Invalid attachment type ", "SXJE0051", context);
        }
    }

    /**
     * Yields the string value of the first item, or null for an absent option, an empty value, or
     * a failure while reading it.
     */
    private  String toStringOrNull(Sequence value) {
        try {
            if (value == null) return null;
            Item head = value.head();
            return head == null ? null : head.getStringValue();
        } catch (XPathException e) {
            return null;
        }
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

        // The arguments by position are the configuration map, the subject and the body content,
        // plus attachments when four are given.
        String subjectArg = arguments[1].head().getStringValue();
        Item contentItem = arguments[2].head();
        MapItem emailConfigMap = (MapItem)arguments[0].head();

        // Validation fills in the declared defaults, so the cc, bcc, html, ssl and port entries
        // read below are present even when the caller omits them.
        Map<String, GroundedValue> options = OPTION_DETAILS.processSuppliedOptions(emailConfigMap, context);

        String subject = "";
        String server = toStringOrNull(options.get("smtp-server"));
        String sender = toStringOrNull(options.get("from"));
        String username = toStringOrNull(options.get("username"));
        String password = toStringOrNull(options.get("password"));
        String realName = toStringOrNull(options.get("realname"));

        GroundedValue toEmail = options.get("to").materialize();
        GroundedValue cc = options.get("cc").materialize();
        GroundedValue bcc = options.get("bcc").materialize();

        // The port arrives as an integer value and is parsed back from its string form, so port
        // 587 becomes the string 587 and then the int 587.
        String portNumber = toStringOrNull(options.get("port"));
        int port;
        try {
            port = portNumber==null ? 25 : Integer.parseInt(portNumber);
        } catch (NumberFormatException e) {
            throw new XPathException("saxon:send-mail: Invalid port number " + e.getMessage(), "SXJM0001", context);
        }
        String htmlValue = toStringOrNull(options.get("html"));
        // A boolean option's string value is true or false, so html is switched on only when the
        // option is true.
        boolean htmlOption = "true".equals(htmlValue);

        boolean sslEnabled = options.get("ssl").head().effectiveBooleanValue();

        Properties props = new Properties();

        props.setProperty("mail.smtp.host", server);
        props.setProperty("mail.smtp.port", port+"");
        // A Properties object cannot hold a null value, so the username is set only when
        // supplied.
        if (username != null) {
            props.setProperty("mail.smtp.user", username);
        }
        // Authentication is requested whether or not a username was supplied.
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.debug","false");

        if (sslEnabled) {
            MailSSLSocketFactory sf = null;
            try {
                sf = new MailSSLSocketFactory();
            } catch (GeneralSecurityException e) {
                // method never throws this but it is declared because it is returned by one of the methods it calls
                e.printStackTrace();
            }

            // The factory object is stored with put rather than setProperty because it is not a
            // string. The settings that follow tie the SSL socket to the same port as the SMTP
            // connection and turn off fallback to a plain socket.
            props.put("mail.smtp.ssl.socketFactory", sf);

            props.setProperty("mail.smtp.starttls.enable","true");
            props.setProperty("mail.smtp.socketFactory.port", port+"");
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail.smtp.socketFactory.fallback", "false");
        }

        // add any extra mail. properties
        for (KeyValuePair pair : emailConfigMap.keyValuePairs()) {
            // These copies run after the built-in settings, so a configuration key such as
            // mail.smtp.auth replaces the value set above. Only the first item of each value is
            // used, and keys whose value is empty are skipped.
            if (pair.key.getStringValue().startsWith("mail.")) {
                Sequence val = pair.value;
                Item first = val.head();
                if (first != null) {
                    props.setProperty(pair.key.getStringValue(), first.getStringValue());
                }
            }
        }

        // The password goes to the mailer separately instead of sitting among the session
        // properties.
        Mailer2 mailer = new Mailer2(props, password);

        try {
            // Any failure while setting the sender details is reported with SXJM0001.
            mailer.setSender(sender, realName);
        } catch (Exception ex) {
            throw new XPathException("saxon:send-mail error in sender details: " + ex.getMessage(), "SXJM0001", context);
        }

        // The to list is required by the option schema, so it is always added. The cc and bcc
        // lists are added only when they are non-empty.
        mailer.addRecipients(Message.RecipientType.TO, createRecipients(toEmail, context));

        if (cc.getLength() > 0) {
            mailer.addRecipients(Message.RecipientType.CC, createRecipients(cc, context));
        }

        if (bcc.getLength() > 0) {
            mailer.addRecipients(Message.RecipientType.BCC, createRecipients(bcc, context));
        }

        if (subjectArg != null) {
            subject = subjectArg;
        }

        if (arguments.length == 4) {
            Item item;
            Sequence attachments = arguments[3];
            SequenceIterator iter = attachments.iterate();

            while ((item = iter.next()) != null) {
                try {
                    // MessagingException is wrapped with SXJM0002. XPathExceptions from building
                    // the attachment, such as SXJE0051, pass through unchanged.
                    mailer.addBodyPart(createAttachment(context, item));
                } catch (MessagingException e) {
                    throw new XPathException("Error in send-mail attachment(s): " + e.getMessage(), "SXJM0002", context);
                }
            }
        }

        String content = "";

        // A string body is sent as is. Otherwise the body is handled as a node: its child elements
        // are scanned for one named html, and the node is serialized with the HTML output method
        // and indentation.
        if (contentItem instanceof StringValue) {
            content = contentItem.getStringValue();
        } else if ((contentItem instanceof Item) || htmlOption) {
            // If there may be a html part
            AxisIterator axisItr = ((NodeInfo) contentItem).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
            NodeInfo element;
            while ((element = axisItr.next()) != null) {
                // If we find an html element, we add the item as html
                if (element.getLocalPart().equals("html")) {
                    htmlOption = true;
                }
            }
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            Properties properties = new Properties();

            properties.setProperty("method","html");
            properties.setProperty("indent","yes");
            try {
                QueryResult.serialize((NodeInfo)contentItem, sr, properties);
            } catch (XPathException err) {
                throw new XPathException("Serialization failed: " + err.getMessage(),"SXJM0001", context);
            }

            content = sw.toString();

        }

        try {
            // Any exception while sending, whatever its cause, is reported with SXJM0002 and the
            // authentication-failure message.
            mailer.sendMail(subject, content);
        } catch (Exception err) {
            throw new XPathException("Send-mail authentication failure: " + err.getMessage(), "SXJM0002", context);
        }

        // The result only confirms that the send call returned; failures surface as exceptions.
        return BooleanValue.TRUE;
    }
}
