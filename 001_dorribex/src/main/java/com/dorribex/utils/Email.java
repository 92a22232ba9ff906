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
	 * Holds the last send time per suppression key, in epoch seconds. Entries expire 30 minutes
	 * after write, so a longer period is capped at about 30 minutes. send only uses getIfPresent,
	 * so the loader's -1 never appears there.
	 */
	@SuppressWarnings("deprecation")
	public static LoadingCache<String, Long> supression = CacheBuilder
				.newBuilder()
				.concurrencyLevel(4)
				.maximumSize(10000)
				.expireAfterWrite(30,TimeUnit.MINUTES)
				.build(
						      new CacheLoader<String, Long>() {
								@Override
								public Long load(String key) throws Exception {
									return -1l;
								}
		 
						   });
	
	/**
	 * Sends one HTML UTF-8 message with an optional attachment. Null or empty to, cc and bcc are
	 * skipped. Any error is logged and gives false.
	 */
	public static boolean send(Properties sessionProperties, 
			final Authenticator passwordAuthenticator,
			String to, String cc, String bcc,
			String subject, String body, File attachment) {
		
		boolean result = false;
		Session session = Session.getInstance(sessionProperties, passwordAuthenticator);

		MimeMessage msg = new MimeMessage(session);
		try {
			// The sender comes from the session properties, not from a parameter.
			msg.setFrom();
			if((to!=null) && !to.isEmpty())
				msg.setRecipients(Message.RecipientType.TO, 	to);
			if((cc!=null) && !cc.isEmpty())
				msg.setRecipients(Message.RecipientType.CC, 	cc);
			if((bcc!=null) && !bcc.isEmpty())
				msg.setRecipients(Message.RecipientType.BCC, 	bcc);
			msg.setSubject(subject);
			msg.setSentDate(new Date());

			// Create the message body part
			MimeBodyPart messageBodyPart = new MimeBodyPart();

			// Fill the message
			messageBodyPart.setText(body,"UTF-8","html");

			// Create a multipart message for attachment
			Multipart multipart = new MimeMultipart();
			
			// Set text message part
			multipart.addBodyPart(messageBodyPart);
			
			if(attachment!=null){
				
				// Second part is attachment
				messageBodyPart = new MimeBodyPart();
				DataSource source = new FileDataSource(attachment);
				messageBodyPart.setDataHandler(new DataHandler(source));
				messageBodyPart.setFileName(attachment.getName());
				multipart.addBodyPart(messageBodyPart);
			}
			
			// Send the complete message parts
			msg.setContent(multipart);
			
			// Suppression needs both keys. supress.period must be stored as an Integer object, or
			// the cast fails and nothing is sent.
			if(sessionProperties.containsKey("supress.key") 
					&& sessionProperties.containsKey("supress.period")){
				String supressionKey = sessionProperties.getProperty("supress.key");
				Integer supress_seconds = (Integer) sessionProperties.get("supress.period");
				long now = Instant.now().getEpochSecond();
				Long pre = supression.getIfPresent(supressionKey);
				if(pre==null) {
					// The time is stored before sending, so a failed first send still starts the
					// window.
					supression.put(supressionKey,now);
					Transport.send(msg);
					logger.debug("Email sent to (first, next will be supressed for "
									+supress_seconds+" seconds by key "+supressionKey+") "+to);
				} else {
					// With period 300 and the last send at 1000, a mail at 1250 is skipped; one at
					// 1301 is sent and restarts the window.
					if((now-pre)>supress_seconds){
						Transport.send(msg);
						logger.debug("Email sent to (supression elapsed) "+to);
						supression.put(supressionKey,now);
					} else {
						logger.warn("Supression ("+supress_seconds+"s) for key "+supressionKey+" activated. Skip sending during" +
								(now - pre)+" seconds");
					};
					
				}
			} else {
				Transport.send(msg);
				logger.debug("Email sent to (no supression) "+to);
			}
			// Also true when suppression skipped the mail.
			result = true;
		} catch (Exception e) {
			logger.error("Send email error", e);
		}
		return result;
			
	}

	public static boolean send(Properties sessionProperties, 
			final Authenticator passwordAuthenticator,
			String to, String subject, String body) {
		return send(sessionProperties, passwordAuthenticator, to, 
				null, null,
				subject, body, null);
			
	}
	
	/**
	 * Uses login and password from the same properties when both are present; otherwise it sends
	 * without an authenticator.
	 */
	public static boolean send(Properties sessionProperties, 
			String to, String subject, String body) {
		PasswordAuthenticator passwordAuthenticator=null;
		
		if(sessionProperties.containsKey("login")
				&& sessionProperties.containsKey("password")){
			passwordAuthenticator = new PasswordAuthenticator(
					sessionProperties.getProperty("login"), 
					sessionProperties.getProperty("password"));
		}
		
		return send(sessionProperties, passwordAuthenticator, to, 
				null, null,
				subject, body, null);
			
	}
	
	public static class PasswordAuthenticator extends Authenticator {
		private final PasswordAuthentication passwordAuthentication;

		public PasswordAuthenticator(String userName, String password) {
			passwordAuthentication = new PasswordAuthentication(userName, password);
		}

		public PasswordAuthentication getPasswordAuthentication() {
			return passwordAuthentication;
		}
	}
}
