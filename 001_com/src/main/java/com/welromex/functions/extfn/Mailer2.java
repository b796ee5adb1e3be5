/*
 * Builds and sends one SMTP message through JavaMail. Each constructor creates its own session
 * with SMTP authentication switched on, and an empty MimeMessage and MimeMultipart that are kept
 * in fields. setSender, addRecipients and addBodyPart fill in that message and multipart. sendMail
 * then appends the main text as the last body part, sets the multipart as the message content and
 * sends it. Callers therefore set the sender, recipients and any extra parts before calling
 * sendMail.
 */
package com.welromex.functions.extfn;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sf.saxon.trans.XPathException;

public class Mailer2 {

    /**
     * Session built with the properties and authenticator from the constructor; it is used both
     * for the message and for the transport.
     */
    Session session;
    Address sender;
    String server;
    String user;
    String password;
    MimeMessage message;
    /**
     * Collects attachment parts from addBodyPart; sendMail adds the main text part to it and only
     * then attaches it to the message.
     */
    Multipart multipart;

    /**
     * Mailer2
     * JavaMail-based implementation of the send-mail function
     */

    public Mailer2(String server, int port, String user, String password) {
        this.server = server;
        this.user = user;
        this.password = password;
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", server);
        // Properties hold strings, so the port number is converted by concatenating it with an
        // empty string.
        props.setProperty("mail.smtp.port", port + "");
        props.setProperty("mail.smtp.user", user);
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.debug", "false");
        // getInstance creates a new session, so these properties and this authenticator take
        // effect for this instance.
        session = Session.getInstance(props, new MyAuthenticator());
        session.setDebug(false);
        message = new MimeMessage(session);
        multipart = new MimeMultipart();
    }

    /**
     * Takes host and user from the supplied properties and writes the auth and debug settings into
     * that same Properties object, so the caller's object is changed.
     */
    public Mailer2(Properties props, String password) {
        server = props.getProperty("mail.smtp.host");
        user = props.getProperty("mail.smtp.user");
        this.password = password;
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.debug", "false");
        session = Session.getInstance(props, new MyAuthenticator());
        session.setDebug(false);
        message = new MimeMessage(session);
        multipart = new MimeMultipart();
    }

    /**
     * With a null realName only the bare address is used; otherwise the display name is attached
     * to the address.
     */
    public void setSender(String emailAddress, String realName) throws MessagingException, UnsupportedEncodingException {
        if (realName == null) {
            sender = new InternetAddress(emailAddress);
        } else {
            sender = new InternetAddress(emailAddress, realName);
        }

        message.setFrom(sender);
        // The sender address also becomes the sole Reply-To address.
        Address[] replyTo = new Address[]{sender};
        message.setReplyTo(replyTo);
    }

    public void addRecipients(Message.RecipientType type, Address[] recipients) throws XPathException {
        try {
            message.addRecipients(type, recipients);
        } catch(MessagingException err) {
            // JavaMail's MessagingException is rethrown as an XPathException with code SXJM0002,
            // so callers see an XPath error.
            throw new XPathException("Invalid recipient in send-mail:" + err.getMessage(), "SXJM0002");
        }
    }

    public void addBodyPart(BodyPart part) throws XPathException {
        try {
            multipart.addBodyPart(part);
        } catch(MessagingException err) {
            throw new XPathException("Invalid content of email:" + err.getMessage(), "SXJM0002");
        }
    }

    public void sendMail(String subject, String mainText) throws MessagingException {
        message.setSubject(subject);
        message.setSentDate(new Date());

        MimeBodyPart mainPart = new MimeBodyPart();
        // Text containing "<html" or "<xhtml" anywhere is sent as UTF-8 with the html subtype; for
        // example "<html><body>Hi</body></html>" goes out as HTML, while "Hi" is sent as plain
        // text.
        if (mainText.contains("<html") || mainText.contains("<xhtml")) {
            mainPart.setText(mainText, "UTF-8", "html");
        } else {
            mainPart.setText(mainText);
        }
        // Appended after any parts from addBodyPart, so the main text is the last part of the
        // multipart.
        multipart.addBodyPart(mainPart);

        message.setContent(multipart);
        Transport transport = session.getTransport("smtp");
        // Connects with the server, user and password held in the fields, as well as through the
        // session's authenticator.
        transport.connect(server, user, password);
        // getAllRecipients gathers every recipient type added through addRecipients.
        transport.sendMessage(message, message.getAllRecipients());
        transport.close();

    }

    /**
     * Reads the user and password fields each time the session asks for credentials.
     */
    private class MyAuthenticator extends Authenticator {
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, password);
        }
    }
}
