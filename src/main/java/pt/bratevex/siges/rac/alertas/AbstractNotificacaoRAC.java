/*
 * Builds and queues HTML notification mails about a course report. A caller first loads the report
 * with getRelatorioCurso from the row id held in an alert. It then passes the report and a
 * notification setup to processNotificationsToSend, which mails the staff address and calls
 * processNotificacaoDocente for each teacher from getListaDocentesResponsaveisCurso. Both paths
 * render a message template with the same variables and pick the recipient from the
 * RACConfiguration control setting: "E" sends to the fixed address, "D" to the real recipient, and
 * any other value, or "E" with a blank fixed address, queues nothing.
 */
package pt.bratevex.siges.rac.alertas;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.documents.DocumentResponseTemplateEngineImpl;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.utils.mail.MailType;
import pt.bratevex.siges.entities.mail.BulkMailPersistentPool;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.csp.Funcionarios;
import pt.bratevex.siges.model.data.rac.NotificacaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.modules.boxnet.mail.SigesMailActionLoggerUtil;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.siges.rgpd.ConsentsSIGES;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.documents.exception.DocumentException;

public class AbstractNotificacaoRAC {

	/**
	 * Returns active staff whose teacher registry row links them to the report's course code with
	 * IDREGDOC "2". The report must have a course here, since getCursos() is dereferenced without
	 * a check. The individuo join loads the person that processNotificacaoDocente reads for
	 * consent and for the mail log, and distinct keeps one row per person when several registry
	 * rows match.
	 */
	protected List<Funcionarios> getListaDocentesResponsaveisCurso(ISIGESDirectory siges, RelatorioCurso relatorioCurso) throws Exception, DataSetException {
		Query<Funcionarios> query = siges.getCSP().getFuncionariosDataSet().query();
		query.equals("activo", "S");
		query.equals(Funcionarios.FK().regDocentes().cursosByCdCurso().CODECURSO(), relatorioCurso.getCursos().getCodeCurso().toString());
		query.equals(Funcionarios.FK().regDocentes().IDREGDOC(), "2");
		query.addJoin(Funcionarios.FK().individuo(), JoinType.NORMAL);
		query.setDistinct(true);
		return query.asList();
	}

	/**
	 * Loads the one report whose database row id equals the alert's table row id. The course and
	 * school-year joins let getCursos and getTableLectivo be read by the template code, and the
	 * subclass treats a null result as no report.
	 */
	protected RelatorioCurso getRelatorioCurso(ISIGESDirectory siges, Sigesalerts sigesAlert) throws DataSetException {
		Query<RelatorioCurso> query = siges.getRAC().getRelatorioCursoDataSet().query();
		query.addJoin(RelatorioCurso.FK().cursos(), JoinType.NORMAL);
		query.addJoin(RelatorioCurso.FK().tableLectivo(), JoinType.NORMAL);
		query.addFilter(new Filter(FilterType.SQL, " this_.rowid = '"+sigesAlert.getTablerowid()+"'"));
		
		RelatorioCurso relatorioCurso = (RelatorioCurso)query.singleValue();
		return relatorioCurso;
	}

	/**
	 * Renders one teacher's message and queues it, doing nothing when the teacher is null or the
	 * message is blank. In "D" mode the address comes from ConsentsSIGES for the teacher's person,
	 * and a blank result skips that teacher. In "E" mode every teacher's copy goes to the same
	 * fixed address, so three teachers give three mails to it.
	 */
	private void processNotificacaoDocente(ISIGESDirectory siges, RelatorioCurso relatorioCurso, NotificacaoRelatorioCurso notificacaoRelatorioCurso, 
			String notificationIdentifier, String notificationIdentifierDescription, Map<String, String>messages, String subject, Funcionarios funcionario, 
			String messageEnviar) throws DataSetException, IOException, DocumentException, RGPDException, ConfigurationException {

		if (funcionario!=null && StringUtils.isNotBlank(messageEnviar)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("relatorioCurso",				 relatorioCurso);
			map.put(notificationIdentifier,			 notificationIdentifierDescription);
			map.put("anoLetivo", 					 SIGESStoredProcedures.getAnoLectivoDescription(relatorioCurso.getTableLectivo().getCodeLectivo()));
			// The curso variable is the name followed by the code in brackets, e.g. a course
			// "Gestao" with code 42 gives "Gestao (42)". Without a course, the "varios" message
			// text is used.
			if (relatorioCurso.getCursos()!=null)
				map.put("curso", 	relatorioCurso.getCursos().getNameCurso()+" ("+relatorioCurso.getCursos().getCodeCurso()+")");
			else
				map.put("curso", 	messages.get("varios"));
			DocumentResponseTemplateEngineImpl response = new DocumentResponseTemplateEngineImpl("Aviso", messageEnviar, map);

			String email = "";
			if("E".equals(RACConfiguration.getInstance().getControloEnvioNotificacao()) && StringUtils.isNotBlank(RACConfiguration.getInstance().getEmailFixoNotificacao())) {
				email = RACConfiguration.getInstance().getEmailFixoNotificacao();
			} 
			else if ("D".equals(RACConfiguration.getInstance().getControloEnvioNotificacao())) {
				email = ConsentsSIGES.getAllowedEmailForIndividuo(funcionario.getIndividuo());
			}

			if (StringUtils.isNotBlank(email)) {
				// This mail is tied to the teacher's individuo id, while the staff mail is built
				// without one.
				MailAction mail = SigesMailActionLoggerUtil.buildNetpaMailAction(funcionario.getIndividuo().getIdIndividuo(), "rucnet", NotificacaoRelatorioCurso.class.getSimpleName() , subject, email, response.getResultAsString(), MailType.HTML);
				BulkMailPersistentPool.getPool().addAction(mail);
			}
		}

	}

	/**
	 * Sends the staff notification when its flag is "S" and both the staff address and staff
	 * message are non-blank. It then sends the teacher notifications when their own flag is "S"
	 * and their message is non-blank. The two parts are independent, so either, both or neither
	 * may send, and notificationIdentifier is the template variable name holding
	 * notificationIdentifierDescription.
	 */
	protected void processNotificationsToSend(ISIGESDirectory siges, RelatorioCurso relatorioCurso, NotificacaoRelatorioCurso notificacaoRelatorioCurso,
			String notificationIdentifier, String notificationIdentifierDescription, Map<String, String>messages, String subject) throws IOException, DocumentException,
	Exception, DataSetException {

		if ("S".equals(notificacaoRelatorioCurso.getNotificarFuncionarios()) && StringUtils.isNotBlank(notificacaoRelatorioCurso.getEmailFuncionarios()) && StringUtils.isNotBlank(notificacaoRelatorioCurso.getMsgFuncionarios())) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("relatorioCurso",				 relatorioCurso);
			map.put(notificationIdentifier, 		 notificationIdentifierDescription);
			map.put("anoLetivo", 					 SIGESStoredProcedures.getAnoLectivoDescription(relatorioCurso.getTableLectivo().getCodeLectivo()));
			if (relatorioCurso.getCursos()!=null)
				map.put("curso", 	relatorioCurso.getCursos().getNameCurso()+" ("+relatorioCurso.getCursos().getCodeCurso()+")");
			else
				map.put("curso", 	messages.get("varios"));
			DocumentResponseTemplateEngineImpl response = new DocumentResponseTemplateEngineImpl("Aviso", notificacaoRelatorioCurso.getMsgFuncionarios(), map);

			String email = "";
			if("E".equals(RACConfiguration.getInstance().getControloEnvioNotificacao()) && StringUtils.isNotBlank(RACConfiguration.getInstance().getEmailFixoNotificacao())) {
				email = RACConfiguration.getInstance().getEmailFixoNotificacao();
			}
			else if ("D".equals(RACConfiguration.getInstance().getControloEnvioNotificacao())) {
				email = notificacaoRelatorioCurso.getEmailFuncionarios();
			}

			if (StringUtils.isNotBlank(email)) {
				MailAction mail = SigesMailActionLoggerUtil.buildNetpaMailAction("rucnet", NotificacaoRelatorioCurso.class.getSimpleName() , subject, email, response.getResultAsString(), MailType.HTML);
				BulkMailPersistentPool.getPool().addAction(mail);
			}
		}

		if ("S".equals(notificacaoRelatorioCurso.getNotificarDocRespCurso()) && StringUtils.isNotBlank(notificacaoRelatorioCurso.getMsgDocRespCurso())) {
			for(Funcionarios funcionarios : getListaDocentesResponsaveisCurso(siges, relatorioCurso)) {
				processNotificacaoDocente(siges, relatorioCurso, notificacaoRelatorioCurso, notificationIdentifier, notificationIdentifierDescription, messages, subject, funcionarios, notificacaoRelatorioCurso.getMsgDocRespCurso());
			}
		}
	}
}
