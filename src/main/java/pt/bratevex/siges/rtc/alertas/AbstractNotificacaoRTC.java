/*
 * Base for report-notification alerts: it finds the report row an alert points to and, when a
 * notification allows it, renders that notification's staff message and queues it as an HTML mail.
 * Subclasses call getRelatorioTecnicoCientifico first and then processNotificationsToSend with the
 * notification chosen for the report.
 */
package pt.bratevex.siges.rtc.alertas;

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
import pt.bratevex.siges.model.data.rtc.NotificacaoRtc;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.modules.boxnet.mail.SigesMailActionLoggerUtil;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.documents.exception.DocumentException;

public class AbstractNotificacaoRTC {
	
	protected RelatorioTecnicoCientifico getRelatorioTecnicoCientifico(ISIGESDirectory siges, Sigesalerts sigesAlert) throws DataSetException
	{
	 
		Query<RelatorioTecnicoCientifico> query = siges.getRTC().getRelatorioTecnicoCientificoDataSet().query();
		
		// aspas escapadas para o literal SQL
		query.addFilter(new Filter(FilterType.SQL, " this_.rowid = '"
				+ String.valueOf(sigesAlert.getTablerowid()).replace("'", "''") + "'"));
		
		// A rowid names at most one row, so the result is that report or null when none matches.
		RelatorioTecnicoCientifico relatorio = query.singleValue();
		
		return relatorio;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void processNotificationsToSend(ISIGESDirectory siges, RelatorioTecnicoCientifico relatorio, NotificacaoRtc notificacaoRelatorioTecnicoCientifico, 
			String notificationIdentifier, String notificationIdentifierDescription, Map<String, String> messages, String subject) throws IOException, DocumentException, Exception, DataSetException {
		

		// Staff mail is sent only when the flag is "S" and both the address and the message
		// template are filled in; otherwise the method does nothing.
		if ("S".equals(notificacaoRelatorioTecnicoCientifico.getNotificarFuncionarios()) && 
				StringUtils.isNotBlank(notificacaoRelatorioTecnicoCientifico.getEmailFuncionarios()) &&
				StringUtils.isNotBlank(notificacaoRelatorioTecnicoCientifico.getMsgFuncionarios())) {
			// These entries are the variables the message template can use: the report itself and
			// the caller-named identifier with its description.
			Map<String, Object> map = new HashMap();

			map.put("relatorio", relatorio);
			map.put(notificationIdentifier, notificationIdentifierDescription);
			DocumentResponseTemplateEngineImpl response = 
					new DocumentResponseTemplateEngineImpl("Aviso", 
							notificacaoRelatorioTecnicoCientifico.getMsgFuncionarios(), map); 

			// Recipient choice: mode "E" with a fixed address uses that address, mode "D" uses the
			// notification's own address, and any other case leaves it empty so no mail is queued.
			String email = "";
			if ("E".equals(RTCConfiguration.getInstance().getControloEnvioNotificacao()) && 
					StringUtils.isNotBlank(RTCConfiguration.getInstance().getEmailFixoNotificacao())) {
				// envia para email fixo
				email = RTCConfiguration.getInstance().getEmailFixoNotificacao();
			} else if ("D".equals(RTCConfiguration.getInstance().getControloEnvioNotificacao())) {
				// envia para email definido em cada notificação
				email = notificacaoRelatorioTecnicoCientifico.getEmailFuncionarios();
			}
			if (StringUtils.isNotBlank(email)) {
				MailAction mail = SigesMailActionLoggerUtil.buildNetpaMailAction("rtcnet", NotificacaoRtc.class.getSimpleName(), subject, 
					email,
					response.getResultAsString(), MailType.HTML);
				// The mail is queued in a persistent pool rather than sent here, so delivery
				// happens later and outside this call.
				BulkMailPersistentPool.getPool().addAction(mail);
			}
			
		}
	}

}
