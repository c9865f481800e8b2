package pt.bratevex.siges.modules.boxnet.mail;

import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.utils.mail.MailType;

/**
 * Builds the mails of the applications, tagged with the application and entity that send them (and the person they
 * go to, when known) so that each sent mail can be traced.
 */
public class SigesMailActionLoggerUtil {

	/** Header naming the sending application. */
	public static final String HEADER_APPLICATION = "X-SIGES-Application";
	/** Header naming the entity (notification kind) the mail is about. */
	public static final String HEADER_ENTITY = "X-SIGES-Entity";
	/** Header holding the id of the person the mail goes to. */
	public static final String HEADER_INDIVIDUO = "X-SIGES-Individuo";

	private SigesMailActionLoggerUtil()
	{}

	/**
	 * @param idIndividuo the person the mail goes to (may be null)
	 * @param applicationId the sending application ("rucnet", "rtcnet"...)
	 * @param entityName the notification kind
	 * @param to the recipients, separated by "," or ";"
	 */
	public static MailAction buildNetpaMailAction(Long idIndividuo, String applicationId, String entityName, String subject,
			String to, String body, MailType mailType)
	{
		MailAction mail = new MailAction(to, subject, body, mailType);
		mail.setHeader(HEADER_APPLICATION, applicationId);
		mail.setHeader(HEADER_ENTITY, entityName);

		if (idIndividuo != null)
			mail.setHeader(HEADER_INDIVIDUO, idIndividuo.toString());

		return mail;
	}

	/**
	 * As {@link #buildNetpaMailAction(Long, String, String, String, String, String, MailType)} for a mail to an address
	 * of the configuration (no person).
	 */
	public static MailAction buildNetpaMailAction(String applicationId, String entityName, String subject, String to, String body,
			MailType mailType)
	{
		return buildNetpaMailAction(null, applicationId, entityName, subject, to, body, mailType);
	}
}
