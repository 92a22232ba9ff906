/*
 * Builds and sends a MIME email through JavaMail with optional CC, BCC and a file attachment, then
 * returns whether it completed without an exception. When the session properties carry both
 * "supress.key" and "supress.period", a shared Guava cache maps that key to the epoch second of
 * the last send, and sends within the period are skipped. The shorter overloads fill in nulls, and
 * one of them builds an authenticator from the "login" and "password" properties.
 */
package com.dorribex.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class Email {

	static Logger logger = Logger.getLogger(Email.class.getName());
	/**
	 * Entries expire one day after their last write and are evicted past 10000 keys, after which
	 * the key counts as new. send uses asMap().putIfAbsent, so the loader's -1 is never produced
	 * on that path.
	 */
	public static LoadingCache<String, Long> supression =CacheBuilder.newBuilder()
			.concurrencyLevel(4)
			.maximumSize(10000)
			.expireAfterWrite(1, TimeUnit.DAYS)
			.build(new CacheLoader<String, Long>() {
				@Override
				public Long load(final String key) throws Exception {
					return -1L;
				}
			});

	public static boolean send(Properties sessionProperties, Authenticator passwordAuthenticator, String to, String cc,
			String bcc, String subject, String body, File attachment) {
		boolean result = false;
		Session session = Session.getInstance(sessionProperties, passwordAuthenticator);
		MimeMessage msg = new MimeMessage(session);
		try {
			// With no argument the sender comes from the session properties, such as mail.from.
			msg.setFrom();
			if (to != null && !to.isEmpty()) {
				// A String argument is parsed as a comma-separated address list.
				msg.setRecipients(Message.RecipientType.TO, to);
			}
			if (cc != null && !cc.isEmpty()) {
				msg.setRecipients(Message.RecipientType.CC, cc);
			}
			if (bcc != null && !bcc.isEmpty()) {
				msg.setRecipients(Message.RecipientType.BCC, bcc);
			}
			msg.setSubject(subject);
			msg.setSentDate(new Date());

			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(body, "UTF-8", "html");

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			// The file becomes a second body part named after the file.
			if (attachment != null) {
				messageBodyPart = new MimeBodyPart();
				DataSource source = new FileDataSource(attachment);
				messageBodyPart.setDataHandler(new DataHandler(source));
				messageBodyPart.setFileName(attachment.getName());

				multipart.addBodyPart(messageBodyPart);

			}
			msg.setContent(multipart);

			if(sessionProperties.containsKey("supress.key")&&sessionProperties.containsKey("supress.period"))
			{
				String supressionKey=sessionProperties.getProperty("supress.key");
				// The period must be stored as an Integer object. A String value throws
				// ClassCastException, which is logged below, and send returns false.
				Integer supress_seconds=(Integer) sessionProperties.get("supress.period");
				long now=Instant.now().getEpochSecond();
				// A key stays suppressed while at most the period has passed. With 60, sends at 0
				// and 61 go out and one at 60 is skipped.
				// Taken and recorded in one step, so of two threads sending with a new key only one
				// sees no entry.
				Long pre=supression.asMap().putIfAbsent(supressionKey, now);
				// No entry means a first send. The timestamp is already recorded, so a failed send
				// still starts the period.
				if(pre==null)
				{
					Transport.send(msg);
					logger.debug(new StringBuilder()
					.append("Email sent to (first, next will be supressed for ")
					.append(supress_seconds)
					.append(" seconds by key ")
					.append(supressionKey)
					.append(") ")
					.append(to)
					.toString());
				}
				else if(now-pre > supress_seconds)
				{
					Transport.send(msg);
					logger.debug(new StringBuilder()
							.append("Email sent to (supression elapsed) ")
							.append(to)
							.toString());
					// Recorded only after Transport.send returns, so a failed resend leaves the
					// old timestamp.
					supression.put(supressionKey, now);
				}
				else
				{
					// A skipped send still reaches result = true, so callers see success.
					logger.warn(new StringBuilder()
							.append("Supression (")
							.append(supress_seconds)
							.append("s) for key ")
							.append(supressionKey)
							.append(" activated. Skip sending during")
							.append(now-pre)
							.append(" seconds")
							.toString());
				}
			}
			else
			{
				Transport.send(msg);
				logger.debug(new StringBuilder()
						.append("Email sent to (no supression) ")
						.append(to)
						.toString());
			}
				
			result = true;

		} catch (Exception e) {
			logger.error("Send email error", e);
		}

		return result;
	}

	public static boolean send(Properties sessionProperties, Authenticator passwordAuthenticator, String to,
			String subject, String body) {
		return send(sessionProperties, passwordAuthenticator, to, null, null, subject, body, null);
	}

	/**
	 * Without both credentials the authenticator stays null and the session is created without
	 * one.
	 */
	public static boolean send(Properties sessionProperties, String to, String subject, String body) {
		PasswordAuthenticator passwordAuthenticator = null;
		if (sessionProperties.containsKey("login") && sessionProperties.containsKey("password")) {
			passwordAuthenticator = new PasswordAuthenticator(sessionProperties.getProperty("login"),
					sessionProperties.getProperty("password"));
		}
		return send(sessionProperties, passwordAuthenticator, to, null, null, subject, body, null);
	}

	/**
	 * Returns the same fixed credentials for every authentication request.
	 */
	public static class PasswordAuthenticator extends Authenticator {
		private final PasswordAuthentication passwordAuthentication;

		public PasswordAuthenticator(final String userName, final String password) {
			passwordAuthentication = new PasswordAuthentication(userName, password);
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return passwordAuthentication;
		}

	}

}
