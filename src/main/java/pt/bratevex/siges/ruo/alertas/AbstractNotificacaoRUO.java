/*
 * Shared helpers for the RUO alert executors: one loads the RelatorioUnidadeOrganica row an alert
 * points to, the other renders a notification message and queues it as an HTML email. Subclasses
 * such as NotificacaoEstadoRUO call getRelatorioUnidadeOrganica first, then pass the report and
 * the matching NotificacaoRuo configuration to processNotificationsToSend.
 */
package pt.bratevex.siges.ruo.alertas;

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
import pt.bratevex.siges.model.data.ruo.NotificacaoRuo;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.modules.boxnet.mail.SigesMailActionLoggerUtil;
import pt.bratevex.siges.ruo.config.RUOConfiguration;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.documents.exception.DocumentException;

public class AbstractNotificacaoRUO {

	/**
	 * The alert stores the Oracle rowid of the changed row, so the report is found by a SQL filter
	 * on this_.rowid; singleValue gives the single matching report.
	 */
	protected RelatorioUnidadeOrganica getRelatorioUnidadeOrganica(ISIGESDirectory siges, Sigesalerts sigesAlert) throws DataSetException {
		Query<RelatorioUnidadeOrganica> query = siges.getRUO().getRelatorioUnidadeOrganicaDataSet().query();
		// quotes escaped so the row id cannot break out of the SQL literal
		query.addFilter(new Filter(FilterType.SQL, " this_.rowid = '" + String.valueOf(sigesAlert.getTablerowid()).replace("'", "''") + "'"));
		RelatorioUnidadeOrganica relatorio = query.singleValue();
		
		return relatorio;
	}
	
	protected void processNotificationsToSend(ISIGESDirectory siges, RelatorioUnidadeOrganica relatorio, NotificacaoRuo notificacaoRelatorioUnidadeOrganica, String notificationIdentifier, String notificationIdentifierDescription, Map<String, String> messages, String subject) throws IOException, DocumentException, Exception, DataSetException {
		// Nothing is sent unless the notification has its staff flag set to "S" and has both a
		// non-blank staff address and a non-blank message template.
		if ("S".equals(notificacaoRelatorioUnidadeOrganica.getNotificarFuncionarios()) &&
			StringUtils.isNotBlank(notificacaoRelatorioUnidadeOrganica.getEmailFuncionarios()) &&
			StringUtils.isNotBlank(notificacaoRelatorioUnidadeOrganica.getMsgFuncionarios())) {
			// The template sees the report as "relatorio" plus one caller-chosen variable, for
			// example "estado" with the state description from NotificacaoEstadoRUO.
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("relatorio", relatorio);
			map.put(notificationIdentifier, notificationIdentifierDescription);
			// The stored message text is itself the template body that gets rendered with the map
			// above.
			DocumentResponseTemplateEngineImpl response = new DocumentResponseTemplateEngineImpl(
					"Aviso", 
					notificacaoRelatorioUnidadeOrganica.getMsgFuncionarios(), 
					map);
			
			// The recipient depends on the configured sending mode: "E" with a non-blank fixed
			// address sends to that fixed address, "D" sends to the notification's staff address,
			// and any other case leaves email empty so no mail is queued.
			String email = "";
			
			if ("E".equals(RUOConfiguration.getInstance().getControloEnvioNotificacao()) &&
					StringUtils.isNotBlank(RUOConfiguration.getInstance().getEmailFixoNotificacao())) {
				email = RUOConfiguration.getInstance().getEmailFixoNotificacao();
			} else if ("D".equals(RUOConfiguration.getInstance().getControloEnvioNotificacao())) {
				email = notificacaoRelatorioUnidadeOrganica.getEmailFuncionarios();
			}
			
			if (StringUtils.isNotBlank(email)) {
				// The mail is handed to the persistent bulk pool rather than sent directly.
				MailAction mail = SigesMailActionLoggerUtil.buildNetpaMailAction("ruonet", NotificacaoRuo.class.getSimpleName(), subject, email, response.getResultAsString(), MailType.HTML);
				
				BulkMailPersistentPool.getPool().addAction(mail);
			}
		}
	}
}
