/*
 * Sends one plain-text email over SMTP each time the unit executes after startup. postMail turns
 * the input ports into JavaMail session properties, adds an authenticator when authentication is
 * on, builds a single-recipient message and sends it. execute maps the outcome to the output
 * ports: "ok" and true plus the default output trigger on success, or the exception text and false
 * without a trigger on a MessagingException.
 */
package plugins.units.network;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

@SuppressWarnings("serial")
@UnitPluginImpl(name = "Send Email", uid = -9075476640158652594L, version = "1.0")
@UnitDoc(doc = "Sends an email based on the specified email server configuration.")
public class SendEmailUnit extends UnitPlugin {

	/**
	 * Holds the same number as the uid in the UnitPluginImpl annotation.
	 */
	protected static final long serialVersionUID = -9075476640158652594L;

	/**
	 * Prefix shared by the JavaMail SMTP property keys below, e.g. "mail.smtp." + "host" gives
	 * "mail.smtp.host".
	 */
	private static final String MAIL_SMTP = "mail.smtp.";
	private static final String MAIL_SMTP_HOST = MAIL_SMTP + "host";
	private static final String MAIL_SMTP_PORT = MAIL_SMTP + "port";
	private static final String MAIL_SMTP_SSL_ENABLE = MAIL_SMTP + "ssl.enable";
	private static final String MAIL_SMTP_STARTTLS_ENABLE = MAIL_SMTP + "starttls.enable";
	private static final String MAIL_SMTP_SOCKET_FACTORY_FALLBACK = MAIL_SMTP + "socketFactory.fallback";
	private static final String MAIL_SMTP_USER = MAIL_SMTP + "user";
	private static final String MAIL_SMTP_PASSWORD = MAIL_SMTP + "password";
	private static final String MAIL_SMTP_AUTH = MAIL_SMTP + "auth";

	@PortDoc(doc = "Host")
	@StringPortParam(name = "Host", uid = "host", isInput = true)
	public StringPort inputSMTPHost;

	@PortDoc(doc = "Recipient")
	@StringPortParam(name = "Recipient", uid = "recp", isInput = true)
	public StringPort inputRecipient;

	@PortDoc(doc = "Sent From")
	@StringPortParam(name = "Sent From", uid = "from", isInput = true)
	public StringPort inputSentFrom;

	@PortDoc(doc = "Subject")
	@StringPortParam(name = "Subject", uid = "subj", isInput = true)
	public StringPort inputSubject;

	@PortDoc(doc = "Message")
	@StringPortParam(name = "Message", uid = "text", isInput = true, isText = true)
	public StringPort inputText;

	/**
	 * A value of 0 keeps the port key out of the properties, so JavaMail falls back to its default
	 * SMTP port.
	 */
	@PortDoc(doc = "Port, 0 for default")
	@IntegerPortParam(name = "Port", uid = "port", isInput = true)
	public IntegerPort inputSMTPPort;

	@PortDoc(doc = "Enable SSL")
	@BooleanPortParam(name = "Enable SSL", uid = "essl", isInput = true)
	public BooleanPort inputSSL;

	@PortDoc(doc = "Enable TLS")
	@BooleanPortParam(name = "Enable TLS", uid = "etls", isInput = true)
	public BooleanPort inputTLS;

	@PortDoc(doc = "Authenticate")
	@BooleanPortParam(name = "Authenticate", uid = "auth", isInput = true)
	public BooleanPort inputAuthenticate;

	@PortDoc(doc = "Username")
	@StringPortParam(name = "Username", uid = "user", isInput = true)
	public StringPort inputUsername;

	@PortDoc(doc = "Password")
	@StringPortParam(name = "Password", uid = "pass", isInput = true, isPassword = true)
	public StringPort inputPassword;

	/**
	 * Written on both the success and the failure path of execute.
	 */
	@PortDoc(doc = "True when sending has succeeded")
	@BooleanPortParam(name = "Success", uid = "trgs", isOutput = true)
	public BooleanPort outputSuccess;

	@PortDoc(doc = "Status Message")
	@StringPortParam(name = "Status Message", uid = "fmsg", isOutput = true)
	public StringPort outputStatusMessage;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.NETWORK };
	}

	@Override
	public void execute(final Workflow _workflow) {
		// Before startup completes, execute sends nothing and leaves the outputs untouched.
		if (isStartedUp()) {
			try {
				// postMail throws before any output is written, so a failed send never reaches the
				// success lines below.
				postMail();
				outputStatusMessage.set("ok");
				outputSuccess.set(true);
				// The trigger fires only after a successful send; the failure branch sets outputs
				// but fires nothing.
				setDefaultOutputTrigger();
				info("email sent ok");
			} catch (MessagingException e) {
				// Appends the message of one nested exception, if present, so "A" with a nested
				// "B" becomes "A - B".
				String errorMsg = e.getMessage();
				if (e.getNextException() != null) {
					errorMsg += " - " + e.getNextException().getMessage();
				}
				error(errorMsg);
				outputStatusMessage.set(errorMsg);
				outputSuccess.set(false);
			}
		}
	}

	private void postMail() throws MessagingException {

		Properties props = new Properties();
		props.put(MAIL_SMTP_HOST, inputSMTPHost.get());

		// A port of 587 is stored as the key "mail.smtp.port"; 0 skips the key.
		if (inputSMTPPort.get() != 0) {
			props.put(MAIL_SMTP_PORT, inputSMTPPort.get());
		}

		// SSL and STARTTLS are independent flags, so both keys can be set at once.
		if (inputSSL.get()) {
			props.put(MAIL_SMTP_SSL_ENABLE, true);
		}
		if (inputTLS.get()) {
			props.put(MAIL_SMTP_STARTTLS_ENABLE, true);
			// With STARTTLS on, the socket factory fallback is switched off as well.
			props.put(MAIL_SMTP_SOCKET_FACTORY_FALLBACK, false);
		}
		// The same flag later adds the auth key and the Authenticator, so credentials appear in
		// both places.
		if(inputAuthenticate.get()) {
			props.put(MAIL_SMTP_USER, inputUsername.get());
			props.put(MAIL_SMTP_PASSWORD, inputPassword.get());
		}

		String to = inputRecipient.get();
		String from = inputSentFrom.get();
		// Stays null when authentication is off, and the session is then created without an
		// authenticator.
		Authenticator auth = null;
		if(inputAuthenticate.get()) {
			props.put(MAIL_SMTP_AUTH, true);
			auth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Reads the ports when the session asks for credentials, not when the
					// authenticator is built.
					return new PasswordAuthentication(inputUsername.get(), inputPassword.get());
				}
			};
		}
		// A new session is created for every send, so each execution uses the current port values.
		Session session = Session.getInstance(props, auth);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// The recipient string is parsed as one address; a malformed string throws
		// AddressException, a MessagingException that execute catches.
		InternetAddress[] address = { new InternetAddress(to) };
		msg.setRecipients(Message.RecipientType.TO, address);
		msg.setSubject(inputSubject.get());
		msg.setSentDate(new Date());

		msg.setText(inputText.get());

		// Connects with the session properties and throws MessagingException on failure, which
		// propagates to execute.
		Transport.send(msg);
	}
}
