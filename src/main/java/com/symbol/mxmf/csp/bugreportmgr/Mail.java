package com.symbol.mxmf.csp.bugreportmgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mails the bug report files from EmailSendersID to EmailSendTo through the SMTP server of the
 * EmailDetails characteristic. MailService calls send() on the main thread, so the message is
 * handed to a background task; a failure there is only logged.
 */
public class Mail {

	private static final String TAG = "bugreport_Mail";
	private final String user;
	private final String password;
	private final String to;
	private final String host;
	private final String port;
	private final MimeMultipart multipart = new MimeMultipart();

	public Mail(Context context, String user, String password, String to, String host, String port) {
		this.user = user;
		this.password = password;
		this.to = to;
		this.host = host;
		this.port = port;
	}

	public void addAttachment(String filename) throws Exception {
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.attachFile(filename);
		multipart.addBodyPart(attachment);
	}

	/**
	 * Builds the message and hands it to the background task; false when the settings name no
	 * recipient or no server to send it through.
	 */
	public boolean send() throws Exception {
		if (isEmpty(to) || isEmpty(host) || isEmpty(port)) {
			return false;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(user));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject("Bug report");
		MimeBodyPart body = new MimeBodyPart();
		body.setText("Bug report of device " + Build.MODEL + ", attached.");
		multipart.addBodyPart(body, 0);
		message.setContent(multipart);
		new SendTask().execute(message);
		return true;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static class SendTask extends AsyncTask<MimeMessage, Void, Boolean> {
		@Override
		protected Boolean doInBackground(MimeMessage... messages) {
			try {
				Transport.send(messages[0]);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Could not send the email", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			Log.v(TAG, sent ? ">>email sent" : ">>email not sent");
		}
	}
}
