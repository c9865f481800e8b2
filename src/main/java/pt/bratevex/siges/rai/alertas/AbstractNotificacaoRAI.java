/*
 * Base for RAI alert handlers: it finds the report row an alert points to and, when the
 * notification settings and the global send mode allow, queues an HTML notice to staff. A subclass
 * such as NotificacaoEstadoRAI first calls getRelatorioAvaInst with the alert. It then passes the
 * report and its NotificacaoRai settings to processNotificationsToSend. That method renders the
 * staff message template, picks the address from RAIConfiguration and adds the mail to the shared
 * bulk mail pool, so mail is queued, not sent here.
 */
package pt.bratevex.siges.rai.alertas;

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
import pt.bratevex.siges.model.data.rai.NotificacaoRai;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.modules.boxnet.mail.SigesMailActionLoggerUtil;
import pt.bratevex.siges.rai.config.RAIConfiguration;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.documents.exception.DocumentException;

public class AbstractNotificacaoRAI {

	/**
	 * Procura o registo de RelatorioAvaInst principal relacionado com o Sigesalert  
	 */
	protected RelatorioAvaInst getRelatorioAvaInst(ISIGESDirectory siges, Sigesalerts sigesAlert) throws DataSetException {
		// Queries RelatorioAvaInst, filtered by the database row id that the alert records in its
		// tablerowid.
		final Query<RelatorioAvaInst> query = siges.getRAI().getRelatorioAvaInstDataSet().query();
		// Single quotes are doubled so the value stays inside the SQL string literal, e.g. a'b
		// becomes 'a''b'.
		query.addFilter(new Filter(FilterType.SQL, " this_.rowid = '" + String.valueOf(sigesAlert.getTablerowid()).replace("'", "''") + "'"));
		
		return query.singleValue();
	}
	

	/**
	 * Gera os emails a enviar para os funcionários (destinatários).
	 * 
	 * Se o emailFixoNotificacao estiver definido e controloEnvioNotificacao = E, os emails 
	 * serão enviados para esse email em vez dos funcionários.
	 */
	protected void processNotificationsToSend(ISIGESDirectory siges, RelatorioAvaInst relatorio,
			NotificacaoRai notificacaoRelatorioAvaInst, String notificationIdentifier, String notificationIdentifierDescription, Map<String, String> messages, String subject)
			throws IOException, DocumentException, Exception, DataSetException {

		// Funcionários
		if ("S".equals(notificacaoRelatorioAvaInst.getNotificarFuncionarios()) 
				&& StringUtils.isNotBlank(notificacaoRelatorioAvaInst.getEmailFuncionarios()) 
				&& StringUtils.isNotBlank(notificacaoRelatorioAvaInst.getMsgFuncionarios())) {
			
			// Template data: the report under "relatorio" plus one caller-chosen entry, e.g.
			// "estado" mapped to the state description.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("relatorio", relatorio);
			map.put(notificationIdentifier, notificationIdentifierDescription);
		
			// The configured staff message text is itself the template, filled from the map above.
			DocumentResponseTemplateEngineImpl response = new DocumentResponseTemplateEngineImpl(
					"Aviso", notificacaoRelatorioAvaInst.getMsgFuncionarios(), map);
			
			// The address starts empty. In mode E it becomes the fixed address only if that
			// setting is not blank. In mode D it is the notification's staff email. In mode N, or
			// in mode E with a blank fixed address, it stays empty.
			String email = "";
			if (RAIConfiguration.ENVIA_EMAIL_FIXO.equals(RAIConfiguration.getInstance().getControloEnvioNotificacao())
					&& StringUtils.isNotBlank(RAIConfiguration.getInstance().getEmailFixoNotificacao())) {
				email = RAIConfiguration.getInstance().getEmailFixoNotificacao();
			} else if (RAIConfiguration.ENVIA_EMAIL_DESTINATARIO.equals(RAIConfiguration.getInstance().getControloEnvioNotificacao())) {
				email = notificacaoRelatorioAvaInst.getEmailFuncionarios();
			}
			
			// With an empty address nothing is queued; mode E with no fixed address does not fall
			// back to the staff email.
			if (StringUtils.isNotBlank(email)) {
				MailAction mail = SigesMailActionLoggerUtil.buildNetpaMailAction(
						"rainet", NotificacaoRai.class.getSimpleName(),
						subject,
						email, response.getResultAsString(),
						MailType.HTML);
	
				// The mail goes to the shared persistent pool for later sending rather than being
				// delivered inline.
				BulkMailPersistentPool.getPool().addAction(mail);
			}
		} 
	}
}
