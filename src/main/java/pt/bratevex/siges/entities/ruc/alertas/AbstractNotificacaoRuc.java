/*
 * Builds and queues the e-mail alerts raised for a RUC record. A subclass first loads the RUC
 * behind an alert with getRuc, then passes it to processNotificationsToSend with the notification
 * settings, template variables and subject. That method writes one message for the staff address
 * and one for each responsible teacher, using Oracle queries on the responsible-teacher views.
 * Each message is rendered from a template and added to the persistent bulk mail pool. The address
 * used depends on the notification control setting in RUCConfiguration.
 */
package pt.bratevex.siges.entities.ruc.alertas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.documents.DocumentResponseTemplateEngineImpl;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.utils.mail.MailType;
import pt.bratevex.siges.entities.mail.BulkMailPersistentPool;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.csp.Funcionarios;
import pt.bratevex.siges.model.data.ruc.NotificacaoRuc;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.modules.boxnet.mail.SigesMailActionLoggerUtil;
import pt.bratevex.siges.rgpd.ConsentsSIGES;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.documents.exception.DocumentException;

/**
 * 
 * Classe Pai usada pelos alertas de notificacao dos RUCs
 * 
 *
 */
public class AbstractNotificacaoRuc {

	/**
	 * Lists the distinct active, public courses whose active plans include the discipline, either
	 * directly or through an option group, ordered by course code. The outer join on DISOPCAO with
	 * NVL(OPC.CD_DISCIP, PD.CD_DISCIP) matches plan rows with no option group by their own
	 * discipline.
	 */
	public List<GenericBeanAttributes> getCursos(ISIGESDirectory siges, String codeDiscip) throws Exception {
		String sql = "\nSELECT DISTINCT C.CD_CURSO as ID, C.CD_CURSO AS codeCurso ,\n"
				+ "       C.NM_CURSO ||\n"
				+ "       DECODE(C.Nm_Cur_Abr,\n"
				+ "              NULL,\n"
				+ "              '',\n"
				+ "              DECODE(C.Nm_Cur_Abr,\n"
				+ "                     TO_CHAR(C.CD_CURSO),\n"
				+ "                     '',\n"
				+ "                     ' (' || C.Nm_Cur_Abr || ')')) AS nameCurso \n"
				+ " FROM PLANDISC PD, DISOPCAO OPC, CURSOS C , PLANOS P \n"
				+ " WHERE PD.CD_GRUPO = OPC.CD_GRUPO(+)\n"
				+ "   AND PD.Cd_Curso = C.Cd_Curso \n"
				+ "   AND PD.CD_CURSO = P.CD_CURSO\n"
				+ "   AND PD.Cd_Plano = P.CD_PLANO "
				+ "   AND NVL(OPC.CD_DISCIP, PD.CD_DISCIP) = "
				+ codeDiscip  + "\n"
				+ "   AND PD.Cd_Activa = 'S' \n "
				+ "   AND C.CD_PUBLICO = 'S' AND C.CD_ACTIVO = 'S'\n"
				+ " AND NVL(OPC.Publico, 'S') = 'S'\n"
				+ " and NVL(OPC.Cd_Activa,'S') = 'S'\n"
				+ " AND pd.publico = 'S'"
				+ "   AND P.CD_PUBLICO = 'S'\n"
				+ " AND P.CD_ACTIVO = 'S' "
				+ "  order by c.cd_curso asc";

		// The query runs on the session of the CSE courses dataset, so it shares that connection.
		SQLDataSet	ds = new SQLDataSet(siges.getCSE().getCursosDataSet().getSession(), sql, SQLDialect.ORACLE);		
		List<GenericBeanAttributes> cursos = ds.query().asList();		
		return cursos;
	}	
	
	/**
	 * Returns the distinct course-responsible teacher codes for the RUC's discipline, school year
	 * and period. It is restricted to the RUC's course, or to every course offering the discipline
	 * when the RUC has none.
	 */
	protected List<GenericBeanAttributes> getListaDocentesResponsaveisCurso(ISIGESDirectory siges, Ruc ruc)
			throws Exception, DataSetException {
        String sql = "SELECT DISTINCT R.Cd_Docente\n"
                + "  FROM VWRESPONSAVEL_CURSO R\n"
                + " WHERE R.CD_DISCIP = "
                + ruc.getTableDiscip().getCodeDiscip()
                + "\n"
                + "   AND R.CD_LECTIVO = '"
                + ruc.getTableLectivo().getCodeLectivo()
                + "'\n"
                + "   AND NVL(R.FIlTRO_PERIODO, '"
                + ruc.getTablePeriodos().getCodePeriodo()
                + "') = '" + ruc.getTablePeriodos().getCodePeriodo() + "'\n";
                
        // A RUC without a course covers several courses, so the teachers of every course returned
        // by getCursos are included.
        if (ruc.getCursos() != null) {
        	sql+= "AND R.CD_CURSO = " + ruc.getCursos().getCodeCurso();
        }else{
        	List<GenericBeanAttributes> listaCursos = getCursos(siges,ruc.getTableDiscip().getCodeDiscip().toString());
        	// When no course offers the discipline, this returns early instead of building an IN
        	// clause with nothing inside it.
        	if (listaCursos.isEmpty()) {
        		return new ArrayList<>();
        	}
        	String cursos = "";
        	// Joins the codes with commas and drops the trailing comma afterwards, so codes 3 and
        	// 7 give "3,7," and then "3,7".
        	for(GenericBeanAttributes generic : listaCursos){
        		cursos+= generic.getAttributeAsString("codeCurso") + ",";        		
        	}
        	if(StringUtils.isNotBlank(cursos)){
        		cursos = cursos.substring(0, cursos.length() - 1);        		
        	}
        	sql+= "AND R.CD_CURSO IN (" + cursos + ")" ;
        }
		SQLDataSet ds = new SQLDataSet(siges.getCSE().getCursosDataSet().getSession(), sql, SQLDialect.ORACLE);
		List<GenericBeanAttributes> docentes = ds.query().asList();
		return docentes;
	}

	/**
	 * Returns the distinct teacher codes from the discipline regency view for the RUC's
	 * discipline, school year and period.
	 */
	protected List<GenericBeanAttributes> getListaDocentesResponsaveisUC(ISIGESDirectory siges, Ruc ruc)
			throws Exception, DataSetException {
		String sql = "SELECT DISTINCT R.Cd_Docente\n"
				+ "  FROM VWDISCIPLINA_REGENCIA R\n"
				+ " WHERE R.CD_DISCIP = "
				+ ruc.getTableDiscip().getCodeDiscip() + "\n"
				+ "   AND R.CD_LECTIVO = '" + ruc.getTableLectivo().getCodeLectivo() + "' \n";
				sql+=  " AND    NVL(R.FIlTRO_PERIODO, '"+ruc.getTablePeriodos().getCodePeriodo()+"') = '"+ruc.getTablePeriodos().getCodePeriodo()+"'";
				// The course restriction is added only when the RUC has a course. NVL lets rows
				// with a null FILTRO_CURSO match any course.
				if(ruc.getCursos()!=null){
				sql+=  "AND    NVL(R.FILTRO_CURSO, "+ruc.getCursos().getCodeCurso()+") = "+ruc.getCursos().getCodeCurso();
				}
		SQLDataSet ds = new SQLDataSet(siges.getCSE().getCursosDataSet().getSession(), sql, SQLDialect.ORACLE);
		List<GenericBeanAttributes> docentes = ds.query().asList();
		return docentes;
	}

	/**
	 * Loads the single RUC identified by the Oracle rowid stored on the alert.
	 */
	protected Ruc getRuc(ISIGESDirectory siges, Sigesalerts sigesAlert) throws DataSetException {
		Query<Ruc> query = siges.getRUC().getRucDataSet().query();
		// The course join is a left outer join because the course is optional, and callers treat a
		// null course as several courses. Period, discipline and school year use normal joins, so
		// a RUC missing any of them is not returned.
		query.addJoin(Ruc.FK().cursos(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Ruc.FK().tablePeriodos(), JoinType.NORMAL);
		query.addJoin(Ruc.FK().tableDiscip(), JoinType.NORMAL);
		query.addJoin(Ruc.FK().tableLectivo(), JoinType.NORMAL);
		query.addFilter(new Filter(FilterType.SQL, " this_.rowid = '"+sigesAlert.getTablerowid()+"'"));
		Ruc ruc = query.singleValue();
		return ruc;
	}

	/**
	 * Sends one message to a single responsible teacher. Nothing is queued when no employee
	 * matches the teacher code or when the template text is blank.
	 */
	private void processNotificacaoDocente(ISIGESDirectory siges, Ruc ruc, NotificacaoRuc notificacaoRuc,
			String notificationIdentifier, String notificationIdentifierDescription, Map<String, String> messages,
			String subject, GenericBeanAttributes docenteGeneric, String messageEnviar) throws DataSetException, IOException, DocumentException, RGPDException, ConfigurationException {
		String codeDocente = docenteGeneric.getAttributeAsString("Cd_Docente");
		// The individual is joined because both the consent lookup and the mail log need it.
		Funcionarios funcionario = (Funcionarios) siges.getCSP().getFuncionariosDataSet().query()
				.addJoin(Funcionarios.FK().individuo(), JoinType.NORMAL)
				.addFilter(new Filter("codeFuncionario", FilterType.EQUALS, codeDocente)).singleValue();
		if (funcionario != null && StringUtils.isNotBlank(messageEnviar)) {
			// Variables available to the template are the RUC, the identifier supplied by the
			// caller, the school-year and period descriptions, and the course label.
			Map<String, Object> map = new HashMap<>();
			map.put("ruc", ruc);
			map.put(notificationIdentifier, notificationIdentifierDescription);
			map.put("anoLetivo", SIGESStoredProcedures.getAnoLectivoDescription(ruc
					.getTableLectivo().getCodeLectivo()));
			map.put("codeDuracao", SIGESStoredProcedures.getDescricaoPeriodo(ruc
					.getTablePeriodos().getCodePeriodo()));
			if (ruc.getCursos() != null) {
				map.put("curso", ruc.getCursos().getNameCurso() + " (" + ruc.getCursos().getCodeCurso() + ")");
			} else {
				// With no course on the RUC, the "varios" text from the caller's messages map is
				// used as the course label.
				map.put("curso", messages.get("varios"));
			}

			DocumentResponseTemplateEngineImpl response = new DocumentResponseTemplateEngineImpl("Aviso", messageEnviar,
					map);
			// Under control "E", every message goes to the fixed address, but only when one is
			// configured. Under "D", it goes to the address the individual's consents allow. In
			// any other case, including "E" with no fixed address, the address stays blank and no
			// mail is queued.
			String email = "";
			if ("E".equals(RUCConfiguration.getInstance().getControloEnvioNotificacao()) && StringUtils.isNotBlank(RUCConfiguration.getInstance().getEmailFixoNotificacao())) {
				email = RUCConfiguration.getInstance().getEmailFixoNotificacao();
			} else if("D".equals(RUCConfiguration.getInstance().getControloEnvioNotificacao())){
                 email = ConsentsSIGES.getAllowedEmailForIndividuo(funcionario.getIndividuo());
			}
			if(StringUtils.isNotBlank(email)){
			MailAction mail = SigesMailActionLoggerUtil.buildNetpaMailAction(
					funcionario.getIndividuo().getIdIndividuo(), "rucnet",
					NotificacaoRuc.class.getSimpleName(), subject,
					email,
					response.getResultAsString(), MailType.HTML);
			// Mail is added to the persistent bulk pool rather than sent here, and it is tagged
			// with the individual's id for logging.
			BulkMailPersistentPool.getPool().addAction(mail);
		  }
		}
	}

	/**
	 * Runs three independent notification steps in order: staff, then UC-responsible teachers,
	 * then course-responsible teachers. Each step runs only when its flag is "S" and its message
	 * text is non-blank.
	 */
	protected void processNotificationsToSend(ISIGESDirectory siges, Ruc ruc, NotificacaoRuc notificacaoRuc,
			String notificationIdentifier, String notificationIdentifierDescription, Map<String, String> messages,
			String subject) throws IOException, DocumentException, Exception, DataSetException {
		/* Notificar funcionarios */
		if ("S".equals(notificacaoRuc.getNotificarFuncionarios()) && StringUtils.isNotBlank(notificacaoRuc.getEmailFuncionarios())
				&& StringUtils.isNotBlank(notificacaoRuc.getMsgFuncionarios())) {
			
			Map<String, Object> map = new HashMap<>();
			map.put("ruc", ruc);
			map.put(notificationIdentifier, notificationIdentifierDescription);
			map.put("anoLetivo", SIGESStoredProcedures.getAnoLectivoDescription(ruc
					.getTableLectivo().getCodeLectivo()));
			map.put("codeDuracao", SIGESStoredProcedures.getDescricaoPeriodo(ruc
					.getTablePeriodos().getCodePeriodo()));
			if (ruc.getCursos() != null) {
				map.put("curso", ruc.getCursos().getNameCurso() + " (" + ruc.getCursos().getCodeCurso() + ")");
			} else {
				map.put("curso", messages.get("varios"));
			}

			DocumentResponseTemplateEngineImpl response = new DocumentResponseTemplateEngineImpl("Aviso",
					notificacaoRuc.getMsgFuncionarios(), map);
			String email = "";
			if ("E".equals(RUCConfiguration.getInstance().getControloEnvioNotificacao()) && StringUtils.isNotBlank(RUCConfiguration.getInstance().getEmailFixoNotificacao())) {
				email = RUCConfiguration.getInstance().getEmailFixoNotificacao();
			} else if("D".equals(RUCConfiguration.getInstance().getControloEnvioNotificacao())){
                 // Under control "D", staff mail goes to the address stored on the notification
                 // itself, and no individual is attached to the mail action.
                 email = notificacaoRuc.getEmailFuncionarios();
			}
			if(StringUtils.isNotBlank(email)){
			MailAction mail = SigesMailActionLoggerUtil.buildNetpaMailAction("rucnet",
					NotificacaoRuc.class.getSimpleName(), subject,
					email,
					response.getResultAsString(), MailType.HTML);
			BulkMailPersistentPool.getPool().addAction(mail);
		 }
		}
		
		/* Notificar Docentes Responsaveis */
		if ("S".equals(notificacaoRuc.getNotificarDocRespUc()) && StringUtils.isNotBlank(notificacaoRuc.getMsgDocRespUc())) {
			// The teacher lists are queried separately and each is distinct only within itself, so
			// a teacher on both lists receives one message per list.
			for (GenericBeanAttributes docenteGeneric : getListaDocentesResponsaveisUC(siges, ruc)) {
				processNotificacaoDocente(siges, ruc, notificacaoRuc, notificationIdentifier,
						notificationIdentifierDescription, messages, subject, docenteGeneric, notificacaoRuc.getMsgDocRespUc());
			}
		}

		/* Notificar Docentes Responsaveis de Curso */
		if ("S".equals(notificacaoRuc.getNotificarDocRespCurso()) && StringUtils.isNotBlank(notificacaoRuc.getMsgDocRespCurso())) {
			for (GenericBeanAttributes docenteGeneric : getListaDocentesResponsaveisCurso(siges, ruc)) {
				processNotificacaoDocente(siges, ruc, notificacaoRuc, notificationIdentifier,
						notificationIdentifierDescription, messages, subject, docenteGeneric, notificacaoRuc.getMsgDocRespCurso());
			}
		}		
	}
}
