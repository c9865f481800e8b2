/*
 * Supplies RAP notification helpers. A report is looked up from the row id stored in an alert, and
 * a staff email is built from a template and queued. The recipient is chosen from
 * RAPConfiguration's send-control mode.
 */
package pt.bratevex.siges.rap.alertas;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.documents.DocumentResponseTemplateEngineImpl;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.utils.mail.MailType;
import pt.bratevex.siges.entities.mail.BulkMailPersistentPool;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rap.NotificacaoRap;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.modules.boxnet.mail.SigesMailActionLoggerUtil;
import pt.bratevex.siges.rap.config.RAPConfiguration;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.documents.exception.DocumentException;

public class AbstractNotificacaoRAP {

	protected RelatorioAtividPedagogica getRelatorioAtividPedagogica(ISIGESDirectory siges, Sigesalerts sigesAlert)
			throws DataSetException {
		// Builds a query filtered on the table's rowid using a raw SQL fragment, not a field
		// filter.
		Query<RelatorioAtividPedagogica> query = siges.getRAP().getRelatorioAtividPedagogicaDataSet().query();
		// quotes are doubled so the row id cannot break out of the SQL literal
		query.addFilter(
				new Filter(FilterType.SQL, " this_.rowid = '"
						+ String.valueOf(sigesAlert.getTablerowid()).replace("'", "''") + "'"));
		// singleValue expects at most one matching row, since a rowid identifies a single record.
		RelatorioAtividPedagogica relatorio = query.singleValue();
		return relatorio;
	}
	
	protected void processNotificationsToSend(ISIGESDirectory siges, RelatorioAtividPedagogica relatorio,
			NotificacaoRap notificacaoRelatorioAtividPedagogica, String notificationIdentifier,
			String notificationIdentifierDescription, Map<String, String> messages, String subject)
			throws IOException, DocumentException, Exception, DataSetException {
		// Staff are notified only when the flag is "S" and both the address and the message
		// template are non-blank; otherwise the method returns without doing anything.
		if ("S".equals(notificacaoRelatorioAtividPedagogica.getNotificarFuncionarios())
				&& StringUtils.isNotBlank(notificacaoRelatorioAtividPedagogica.getEmailFuncionarios())
				&& StringUtils.isNotBlank(notificacaoRelatorioAtividPedagogica.getMsgFuncionarios())) {

			// Template model: the report is exposed as "relatorio", and the caller's identifier
			// key is bound to its description.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("relatorio", relatorio);
			map.put(notificationIdentifier, notificationIdentifierDescription);

			// The staff message text is the template body, rendered with the map above under the
			// name "Aviso".
			DocumentResponseTemplateEngineImpl response = new DocumentResponseTemplateEngineImpl("Aviso",
					notificacaoRelatorioAtividPedagogica.getMsgFuncionarios(), map);

			// Example: mode "E" with a non-blank fixed address sends to that address. Mode "D"
			// sends to the notification's staff address. Mode "E" with a blank fixed address, or
			// mode "N", leaves email empty.
			String email = "";
			if ("E".equals(RAPConfiguration.getInstance().getControloEnvioNotificacao())
					&& StringUtils.isNotBlank(RAPConfiguration.getInstance().getEmailFixoNotificacao())) {
				email = RAPConfiguration.getInstance().getEmailFixoNotificacao();
			} else if ("D".equals(RAPConfiguration.getInstance().getControloEnvioNotificacao())) {
				email = notificacaoRelatorioAtividPedagogica.getEmailFuncionarios();
			}

			// An empty recipient skips the mail entirely, so modes that resolve no address produce
			// no error.
			if (StringUtils.isNotBlank(email)) {
				MailAction mail = SigesMailActionLoggerUtil.buildNetpaMailAction("rapnet",
						NotificacaoRap.class.getSimpleName(), subject, email, response.getResultAsString(),
						MailType.HTML);
				// The mail is added to the shared bulk mail pool rather than sent within this
				// method.
				BulkMailPersistentPool.getPool().addAction(mail);
			}

		}
	}

}
