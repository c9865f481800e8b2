// Stand-in for the DIF mail action: a mail that, instead of going to an SMTP server, is written as a file into the outbox folder (setting dif.outbox.dir).
package pt.bratevex.dif.utils.mail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import pt.bratevex.dif.startup.DIFSettings;

/**
 * One mail. {@link #send()} writes it as <code>&lt;outbox&gt;/&lt;time&gt;-&lt;n&gt;.eml</code> (headers, blank line, body; UTF-8).
 */
public class MailAction {

	/** Setting naming the outbox folder. */
	public static final String OUTBOX_SETTING = "dif.outbox.dir";

	private static final AtomicLong COUNTER = new AtomicLong();

	private String from;
	private final List<String> to = new ArrayList<String>();
	private String subject;
	private String body;
	private MailType mailType;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private File sentFile;

	public MailAction()
	{
		this.mailType = MailType.HTML;
	}

	/**
	 * @param to the recipients, separated by "," or ";"
	 */
	public MailAction(String to, String subject, String body, MailType mailType)
	{
		this();
		addTo(to);
		this.subject = subject;
		this.body = body;
		this.mailType = mailType == null ? MailType.HTML : mailType;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public List<String> getTo()
	{
		return to;
	}

	/** Adds recipients, separated by "," or ";". */
	public void addTo(String recipients)
	{
		if (recipients != null)
			for (String recipient: recipients.split("[,;]"))
				if (!recipient.trim().isEmpty())
					to.add(recipient.trim());
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public MailType getMailType()
	{
		return mailType;
	}

	public void setMailType(MailType mailType)
	{
		this.mailType = mailType;
	}

	/** Extra header (e.g. the application and entity the mail is logged under). */
	public void setHeader(String name, String value)
	{
		if (value == null)
			headers.remove(name);
		else
			headers.put(name, value);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	/** @return the outbox file written by {@link #send()}, or null before */
	public File getSentFile()
	{
		return sentFile;
	}

	/** @return the outbox folder of the settings (default data/outbox) */
	public static File getOutboxDirectory()
	{
		String dir = DIFSettings.get(OUTBOX_SETTING);

		return new File(dir == null || dir.trim().isEmpty() ? "data/outbox" : dir.trim());
	}

	/**
	 * Writes the mail into the outbox folder.
	 *
	 * @throws IOException when the mail has no recipient or cannot be written
	 */
	public synchronized void send() throws IOException
	{
		if (to.isEmpty())
			throw new IOException("Mail without recipients: " + subject);

		File outbox = getOutboxDirectory();
		Files.createDirectories(outbox.toPath());

		Date now = new Date();
		String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now) + "-" + COUNTER.incrementAndGet();
		File temporary = new File(outbox, name + ".tmp");
		File target = new File(outbox, name + ".eml");

		StringBuilder mail = new StringBuilder();
		if (from != null)
			mail.append("From: ").append(from).append("\r\n");
		mail.append("To: ").append(String.join(", ", to)).append("\r\n");
		mail.append("Subject: ").append(subject == null ? "" : subject.replaceAll("[\r\n]+", " ")).append("\r\n");
		mail.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(now)).append("\r\n");
		for (Map.Entry<String, String> header: headers.entrySet())
			mail.append(header.getKey()).append(": ").append(header.getValue().replaceAll("[\r\n]+", " ")).append("\r\n");
		mail.append("MIME-Version: 1.0\r\n");
		mail.append("Content-Type: ").append(mailType.getContentType()).append("; charset=UTF-8\r\n");
		mail.append("\r\n");
		mail.append(body == null ? "" : body);

		Files.write(temporary.toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		sentFile = target;
	}

	@Override
	public String toString()
	{
		return "MailAction[to=" + to + ", subject=" + subject + "]";
	}
}
