/*
 * Sends a document as a mail attachment through a list of SMTP gateways kept in priority order.
 * initialise builds one Gateway per spec, sorts them lowest priority first and connects each
 * before it publishes the array, so send finds either no gateways or a fully connected set. send
 * walks the gateways in order, retries each one, and returns at the first success. After a failed
 * send the gateway's transport is closed and reconnected on the next try. Each Gateway serialises
 * its connect and close and limits concurrent sends with its own semaphore.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Semaphore;

/**
 * Sends rendered documents by e-mail through the configured SMTP gateways, tried in priority
 * order. Each gateway is connected once at initialisation, so a gateway that can't be reached
 * stops startup.
 */
public class MailSystem {

    private static final Logger log = LogManager.getLogger(MailSystem.class);

    private static volatile Gateway[] gateways;

    /**
     * One gateway's settings plus its changeable session and transport; connect and close are
     * synchronized on the Gateway, so they never interleave for the same gateway.
     */
    private static class Gateway {
        final MailSystemGatewayProperties props;
        final Semaphore permits;
        Session session;
        Transport transport;

        Gateway(MailSystemGatewayProperties props) {
            this.props = props;
            // A configured limit of zero or below still allows one send at a time, since a
            // semaphore with no permits would block every sender.
            this.permits = new Semaphore(Math.max(1, props.maxConcurrentSends));
            this.session = Session.getInstance(props.sessionProperties);
        }

        /** Connects the transport, retrying with a growing wait between attempts. */
        synchronized Transport connect() throws MessagingException {
            // A transport that is still connected is reused; a closed or never built transport
            // falls through to the retry loop.
            if (transport != null && transport.isConnected()) {
                return transport;
            }
            // Fewer than one attempt counts as one try; with 3 the loop tries three times, sleeps
            // twice, and then rethrows the last failure.
            int attempts = Math.max(1, props.connectRetryMaxTimes);
            long wait = props.connectRetryMinWaitMillis;
            for (int i = 1; ; i++) {
                try {
                    // A transport is built the first time, or on every attempt when the rebuild
                    // flag is set, and in that case a new Session is also made from the same
                    // properties; otherwise a failed transport is reconnected as it is.
                    if (transport == null || props.connectRetryRebuildTransport) {
                        if (props.connectRetryRebuildTransport) {
                            session = Session.getInstance(props.sessionProperties);
                        }
                        transport = session.getTransport();
                    }
                    if (props.authenticate) {
                        transport.connect(props.user, props.password);
                    } else {
                        transport.connect();
                    }
                    return transport;
                } catch (MessagingException e) {
                    if (i >= attempts) {
                        throw e;
                    }
                    log.warn("Mail gateway [" + props.alias + "] connect attempt " + i + " failed:" + e.getMessage());
                    sleep(wait);
                    // Doubles the wait up to the configured maximum: with a minimum of 500 and a
                    // maximum of 4000 the sleeps are 500, 1000, 2000, 4000, 4000. Math.max(1,
                    // wait) lets a minimum of 0 still grow, to 2 and then 4. The sleep runs while
                    // the Gateway's lock is held, so other senders on this gateway wait until the
                    // retries end.
                    wait = Math.min(Math.max(1, wait) * 2, props.connectRetryMaxWaitMillis);
                }
            }
        }

        /**
         * A failure to close is swallowed, and the transport is always dropped so the next connect
         * builds a fresh one from the current session.
         */
        synchronized void close() {
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    // closing
                }
                transport = null;
            }
        }
    }

    private MailSystem() {
    }

    /**
     * Closes any existing gateways first, so isInitialised answers false while the new set
     * connects. The specs array is cloned before sorting, which leaves the caller's order
     * untouched, and Arrays.sort is stable on objects, so equal priorities keep the given order.
     * If any gateway fails to connect, the ones already built are closed and the exception
     * propagates with no gateways published.
     */
    public static synchronized void initialise(MailSystemGatewaySpec[] specs) throws MessagingException {
        shutdown();
        MailSystemGatewaySpec[] sorted = specs.clone();
        Arrays.sort(sorted, Comparator.comparingInt(s -> s.priority));
        Gateway[] built = new Gateway[sorted.length];
        try {
            for (int i = 0; i < sorted.length; i++) {
                built[i] = new Gateway(sorted[i].properties);
                built[i].connect();
                log.info("Mail gateway [" + sorted[i].properties.alias + "] connected");
            }
        } catch (MessagingException e) {
            for (Gateway g : built) {
                if (g != null) {
                    g.close();
                }
            }
            throw e;
        }
        gateways = built;
    }

    public static boolean isInitialised() {
        return gateways != null;
    }

    public static synchronized void shutdown() {
        if (gateways != null) {
            for (Gateway g : gateways) {
                g.close();
            }
            gateways = null;
        }
    }

    /**
     * Mails the document as an attachment to the given addresses (comma separated). The body
     * text may hold the two characters "\n" for a line break, as a render request sends it.
     *
     * @param tag the value of the gateway's custom header, if it adds one (may be null)
     */
    public static void send(String to, String subject, String bodyText, String fileName, String contentType,
                            byte[] document, String tag) throws MessagingException {
        // Reads the volatile array once, so a concurrent initialise or shutdown can't swap the
        // list in the middle of the loop.
        Gateway[] gws = gateways;
        if (gws == null || gws.length == 0) {
            throw new MessagingException("Mail system is not enabled");
        }
        MessagingException last = null;
        // Tries each gateway up to its sendRetryMaxTimes, at least once, before moving to the
        // next, with no wait between send attempts. With two gateways set to 2 tries each, a mail
        // fails only after four attempts, and then the last exception is thrown.
        for (Gateway g : gws) {
            int attempts = Math.max(1, g.props.sendRetryMaxTimes);
            for (int i = 1; i <= attempts; i++) {
                try {
                    // The permit is taken before the message is built and given back in finally,
                    // so a failed build or send never keeps a permit.
                    g.permits.acquireUninterruptibly();
                    try {
                        MimeMessage msg = buildMessage(g, to, subject, bodyText, fileName, contentType, document, tag);
                        Transport t = g.connect();
                        t.sendMessage(msg, msg.getAllRecipients());
                        return;
                    } finally {
                        g.permits.release();
                    }
                } catch (MessagingException e) {
                    last = e;
                    log.warn("Mail gateway [" + g.props.alias + "] send attempt " + i + " failed:" + e.getMessage());
                    // Closing the transport makes the next attempt reconnect, which runs that
                    // gateway's own connect retries.
                    g.close();
                }
            }
        }
        // Never null here: the array is non-empty and every gateway makes at least one attempt, so
        // reaching this line means every attempt failed.
        throw last;
    }

    /**
     * Builds a fresh message for each attempt from the gateway's session and sender, so each
     * gateway's from address and header settings apply. An address list that InternetAddress.parse
     * rejects fails here, inside the retry loop, so it is tried on every gateway.
     */
    private static MimeMessage buildMessage(Gateway g, String to, String subject, String bodyText, String fileName,
                                            String contentType, byte[] document, String tag)
            throws MessagingException {
        MimeMessage msg = new MimeMessage(g.session);
        // A blank from address counts as unset; setFrom() with no argument lets JavaMail take the
        // sender from the session.
        if (g.props.fromAddress != null && !g.props.fromAddress.trim().isEmpty()) {
            msg.setFrom(new InternetAddress(g.props.fromAddress.trim()));
        } else {
            msg.setFrom();
        }
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject == null ? "" : subject, "UTF-8");
        // The custom header is added only when the gateway enables it and names it, and the caller
        // passed a tag.
        if (g.props.customHeadersAdd && g.props.customHeadersName != null && tag != null) {
            msg.setHeader(g.props.customHeadersName, tag);
        }
        MimeBodyPart text = new MimeBodyPart();
        // Replaces each backslash followed by n with a line break, so text sent in a request as
        // one\ntwo arrives as two lines; a null body becomes an empty text part.
        text.setText(bodyText == null ? "" : bodyText.replace("\\n", "\n"), "UTF-8");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(document, contentType)));
        attachment.setFileName(fileName);
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(text);
        multipart.addBodyPart(attachment);
        msg.setContent(multipart);
        // Updates the message headers, such as Content-Type, from the multipart before the message
        // is sent.
        msg.saveChanges();
        return msg;
    }

    /**
     * An interrupt ends the wait early and restores the thread's flag; the next sleep in the retry
     * loop then throws at once, so the remaining attempts run without waiting.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
