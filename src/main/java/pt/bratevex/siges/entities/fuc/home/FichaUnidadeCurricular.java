/*
 * Shows a curricular unit's published sheets (FUCs) and serves their documents. execute builds an
 * Oracle query over published FUCs for the requested unit, year, institution and optional course,
 * plan, branch and period. It then merges course-specific rows that are older than the all-courses
 * row and groups the public report documents by report instance. It stores the list, the documents
 * and the display flags as stage results for the view. getPublicacaoFUC finds one FUC and returns
 * its stored document, picked by who is asking, or a generated PDF. openDocument serves a
 * repository document only if it is marked as publicly visible.
 */
package pt.bratevex.siges.entities.fuc.home;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.siges.InjectDocente;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.ErrorView;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceDocument;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.DocumentResponseRepositoryImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.siges.entities.fuc.FucException;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.rules.fuc.FichaRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Ficha da Unidade Curricular", service = "fuchomeservice")
@View(target = "uc/fichaunidadecurricular.jsp")

public class FichaUnidadeCurricular implements IStageInstance {

	/**
	 * Maps each report instance id, as a string, to its public documents sorted by description.
	 * execute fills it and also publishes it as the "documentos" stage result.
	 */
	public Map<String, ArrayList<ReportInstanceDocument>> documentos = new HashMap<>();

	@Inject
	protected IReportManagerService reportManagerDB;

	@Parameter
	protected String anoLectivo;
	
	protected Boolean openPublicReportInstanceDocument;
	
	@Parameter
	protected Long codeCurso;

	@Parameter
	protected Long codeDiscip;

	@Parameter
	protected Long codePlano;

	@Parameter
	protected Long codeRamo;
	
	@Parameter
	protected String codePeriodo;
	
	@Parameter
	protected Long codInstituic;

	@Parameter
	protected Long modeloId;

	@InjectDocente
	protected DocenteUser docenteUser;

	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	@Parameter
	protected Boolean publica;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	@Context
	IDIFContext context;

	/**
	 * A FucException thrown by this stage sends the user to the error page instead of the normal
	 * view.
	 */
	@ErrorView(target = "uc/error.jsp", exceptions = {"pt.bratevex.siges.entities.fuc.FucException"})
	ViewObject errorPage;

	@InjectMessages
	Map<String, String> messages;


	public FichaUnidadeCurricular() {
		super();

	}

	/** Escapes single quotes so the value can be used inside an SQL string literal. */
	private static String escapeSqlLiteral(String value) {
		// Doubles every single quote so the value stays inside one SQL string literal; for example
		// O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}
	

	@Execute
	public void execute() throws DataSetException, ConfigurationException {

		Boolean hasMoreThanOne = false;

		StringBuffer query = new StringBuffer();
		query.append("select max(f.cd_lectivo) as codeLectivo,\n");
		query.append("cd_curso as codeCurso,\n");
		query.append("manu_cse.devolve_nm_curso(cd_curso) as nameCurso, \n");
		query.append("cd_plano as codePlano,\n");
		query.append("manu_cse.DEVOLVE_NM_PLANO(cd_curso_ramo, cd_plano) as namePlano,\n");
		query.append("cd_ramo as codeRamo, \n");
		query.append("manu_cse.devolve_nm_ramo(cd_curso_ramo, cd_plano, cd_ramo) as nameRamo,\n");
		query.append("cd_periodo as codePeriodo,\n");
		query.append("CALC.DEVOLVE_DS_PERIODO(cd_periodo) as descPeriodo,\n");
		query.append("report_instance_id as reportInstanceId,\n");
		// descricaomodelo is blank when all configurations share a single description, so a model
		// name appears only when there is more than one to tell apart.
		query.append("c.id modeloid, decode((select count(distinct descricao) from configuracao),1,'',  c.descricao) as descricaomodelo, \n");
		// Yields the text 'TRUE' when the report instance has at least one publicly visible
		// document, and 'FALSE' otherwise.
		query.append(" DECODE((SELECT count(*) FROM dif.REPORT_INSTANCE_DOCUMENT rid WHERE rid.REPORT_INSTANCE_ID  = f.REPORT_INSTANCE_ID and public_visibility = 'Y'), 0, 'FALSE', 'TRUE') AS hasPublicReportDocuments \n");
		query.append("from fuc f, configuracao c\n");
		query.append("where f.cd_discip = " + this.codeDiscip + "\n");
		query.append("and f.configuracao_fuc_id = c.id \n");
		// In continuous consultation every year up to the requested one matches, and
		// max(cd_lectivo) with the group by keeps the latest year of each group. Otherwise only
		// the exact year matches.
		if (FUCConfiguration.getInstance().getConsultaContinuaUnidadesCurriculares())
			query.append("and f.cd_lectivo <= '" + escapeSqlLiteral(anoLectivo) + "'\n");
		else
			query.append("and f.cd_lectivo = '" + escapeSqlLiteral(anoLectivo) + "'\n");

		// A null institution matches only FUCs that have no institution set.
		if (this.codInstituic != null) {
			query.append("and f.cd_instituic = " + this.codInstituic + "\n");
		} else {
			query.append( "and f.cd_instituic is null \n");
		}

		// For each column, a null matches any value, so generic FUCs are listed beside the ones
		// for this course, plan, branch and period. Note that cd_curso_ramo is compared against
		// codeCurso.
		if(codePlano != null && codeRamo != null) {
			query.append("and (cd_curso is null or cd_curso = " + this.codeCurso + ")\n");
			query.append("and (cd_curso_ramo is null or cd_curso_ramo = " + this.codeCurso + ")\n");
			query.append("and (cd_plano is null or cd_plano = " + this.codePlano + ")\n");
			query.append("and (cd_ramo is null or cd_ramo = " + this.codeRamo + ")\n");
			
		} else if (this.codeCurso != null) {
			query.append("and (cd_curso is null or cd_curso = " + this.codeCurso + ")\n");
		}

		if (this.codePeriodo != null)
			query.append("and (cd_periodo is null or cd_periodo = '" + escapeSqlLiteral(this.codePeriodo) + "')\n");

		// Only FUCs with estado 'P' are listed.
		query.append(" and f.estado = 'P' \n");
		query.append("group by cd_periodo, cd_curso,cd_curso_ramo,cd_plano,cd_ramo,report_instance_id,c.id,c.descricao \n");
		query.append("order by codeLectivo desc,codePeriodo ,nameCurso ,namePlano desc,nameRamo desc\n");

		// The transaction is begun, committed or rolled back only when none was already active, so
		// a transaction opened by the caller is left for the caller to finish.
		boolean wasActive = siges.getSession().getTransaction().isActive();
		if (!wasActive) {
			siges.getSession().beginTransaction();
		}
		List<GenericBeanAttributes> list;
		try {
			SQLDataSet dataSet = new SQLDataSet(siges.getSession().connection(), query.toString(), SQLDialect.ORACLE);
			list = dataSet.query().asList();
		} catch (DataSetException e) {
			// The transaction this method began is rolled back before the query error is rethrown.
			if (!wasActive) {
				siges.getSession().getTransaction().rollback();
			}
			throw e;
		}
		if (!wasActive) {
			siges.getSession().getTransaction().commit();
		}
		
		List<GenericBeanAttributes> fucsApresentar = null;

		if (list.size() > 1) {
			// Year of the record that applies to all courses (no course defined)
			String lectivo = null;
			// Only the first row without a course supplies the reference year.
			for (GenericBeanAttributes bean : list) {
				if (bean.getAttribute("codeCurso") == null) {
					lectivo = bean.getAttributeAsString("codeLectivo") ;
					break;
				}
			}

			fucsApresentar = new ArrayList<>();
			boolean registoTodosCursosAdicionado = false;
			// Years are compared as strings. Take rows for all-courses 2020, course A 2021 and
			// course B 2019. The reference year is 2020, so A is kept. B is older, so it is turned
			// into the all-courses row: its year becomes 2020, its course is cleared, and it moves
			// to the front. Any further older course rows are dropped. Rows without a course are
			// never added in this loop.
			for (GenericBeanAttributes bean : list) {
				if (bean.getAttribute("codeCurso") != null) {
					if (lectivo != null && bean.getAttributeAsString("codeLectivo").compareTo(lectivo) <= -1) {
						if (!registoTodosCursosAdicionado) {
							bean.setAttribute("codeLectivo", lectivo);
							bean.setAttribute("codeCurso", null);
							registoTodosCursosAdicionado = true;
							fucsApresentar.add(0,bean);
						}
						continue;
					}
					fucsApresentar.add(bean);
				}
			}
			// If no course row survived, for example because every row is generic, the rows whose
			// year equals the reference year are used instead. When there is no reference year,
			// the list stays empty.
			if (fucsApresentar.size() == 0) {
				for (GenericBeanAttributes bean : list) {
					if (lectivo != null && bean.getAttributeAsString("codeLectivo").compareTo(lectivo) == 0) {
						fucsApresentar.add(bean);
					}
				}
			}

		} else {
			// With zero or one row there is nothing to merge, so the query result is shown as is.
			fucsApresentar = list;
		}

		// Builds a comma-separated id list such as "12,15,". The trailing comma is trimmed before
		// the IN filter. An empty list skips the document query, so documentos stays empty.
		String reportInstanceIds = "";
		for (GenericBeanAttributes bean : fucsApresentar) {
			reportInstanceIds += bean.getAttributeAsString("reportInstanceId") + ",";
		}

		if (StringUtils.isNotEmpty(reportInstanceIds)) {
			reportInstanceIds = reportInstanceIds.substring(0, reportInstanceIds.length() - 1);
			Query<ReportInstanceDocument> reportInstanceDocumentQuery = reportManagerDB.getReportInstanceDocumentDataSet().query();
			reportInstanceDocumentQuery.addFilter(new Filter(ReportInstanceDocument.FK().reportInstance().ID(), FilterType.IN, reportInstanceIds));
			reportInstanceDocumentQuery.equals("publicVisibility", "Y");
			reportInstanceDocumentQuery.sortBy(ReportInstanceDocument.FK().reportInstance().ID(), SortMode.ASCENDING)
									   .sortBy("description", SortMode.ASCENDING);
			List<ReportInstanceDocument> documentList = reportInstanceDocumentQuery.asList();
			
			// The query sorts by instance and then by description, so each instance's list keeps
			// that order.
			for (ReportInstanceDocument document : documentList) {
				if (documentos.get(document.getReportInstance().getId().toString()) == null) {
					documentos.put(document.getReportInstance().getId().toString(), new ArrayList<ReportInstanceDocument>());
				}
				documentos.get(document.getReportInstance().getId().toString()).add(document);
			}
		}
		
		Boolean hasDocumentsToShow = documentos.size() != 0;
		// The view shows a list when there is more than one sheet or when any public document
		// exists.
		hasMoreThanOne = fucsApresentar.size() > 1 || hasDocumentsToShow;

		this.context.addStageResult("listaFUCsCurso", fucsApresentar);
		this.context.addStageResult("hasMoreThanOne", hasMoreThanOne);
		this.context.addStageResult("anoLectivo", anoLectivo);
		this.context.addStageResult("codeDiscip", codeDiscip);
		this.context.addStageResult("codInstituic", codInstituic);
		this.context.addStageResult("documentos", documentos);
		this.context.addStageResult("hasDocumentsToShow", hasDocumentsToShow);
		
	}

	private final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
		// The user's preferences decide whether the injected teacher or the staff user is used for
		// the view-permission check.
		if (NetpaUserPreferences.getUserPreferences(this.context).isDocente())
			return this.docenteUser;
		else
			return this.funcionarioUser;
	}

	@OnDocument("publicacaoFUC")
	public IDocumentResponse getPublicacaoFUC(IDIFContext context) throws FucException {
		Object o = null;
		Long id = null;

		try {
			FichaRules fichaRules = FichaRules.getInstance(siges, "docentes");
			Fuc fuc = null;
			// The same setting as in execute decides between the most recent FUC up to the year
			// and the FUC for exactly that year.
			if (FUCConfiguration.getInstance().getConsultaContinuaUnidadesCurriculares()) {
				fuc = fichaRules.getFUCMaisRecente(this.codeDiscip, this.codInstituic, this.anoLectivo,
						this.modeloId, this.codeCurso, this.codePlano, this.codeRamo, this.codePeriodo);
			} else {
				fuc = fichaRules.getFUC(this.codeDiscip, this.codInstituic, this.anoLectivo, this.modeloId,
						this.codeCurso, this.codePlano, this.codeRamo, this.codePeriodo);
			}

			// The message is stored for the error view before the exception is thrown. The catch
			// below wraps this exception again.
			if (fuc == null) {
				context.addStageResult("errorMessage", messages.get("naoExisteFuc"));
				throw new FucException(messages.get("naoExisteFuc"),messages.get("naoExisteFuc"));
			}

			id = fuc.getIdDocumento();
			
			// For a logged-in, non-public request the order is: the private document (staff only),
			// then the semi-private one, then the public one. If none is stored and the user may
			// view the FUC, a PDF is generated on the fly, with a watermark when the configuration
			// asks for one. If none of these applies, null is returned.
			if (!this.publica && context.getSession().isLogged()) {
				NetpaPreferences prefs = NetpaUserPreferences.getUserPreferences(context);
				if (prefs.isFuncionario() && fuc.getIdDocumentoPrivado() != null) {
					id = fuc.getIdDocumentoPrivado();
					o = new DocumentResponseRepositoryImpl(id);
				} else if (fuc.getIdDocumentoSemiprivado() != null) { 
					id = fuc.getIdDocumentoSemiprivado();
					o = new DocumentResponseRepositoryImpl(id);
				} else if (fuc.getIdDocumento() != null) {
					id = fuc.getIdDocumento();
					o = new DocumentResponseRepositoryImpl(id);
				} else if (fichaRules.canVisualizarFUC(this.getFuncionarioUser(), fuc)) {
					ByteArrayOutputStream outStream= FichaRules.getInstance(siges, "docentes").gerarModeloFUC(fuc, FUCConfiguration.getInstance()
						.getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this);
							
					ByteArrayInputStream inputStream = new ByteArrayInputStream(
							outStream.toByteArray());
					// The generated PDF has an empty file name and is sent inline, so it opens in
					// the browser rather than downloading.
					o = new DocumentResponseGenericImpl("", "application/pdf");
					((DocumentResponseGenericImpl) o).setData(inputStream);
							
					((IDocumentResponse) o).getHeaders().put("Content-Disposition",
							"inline;filename=\"" + ((IDocumentResponse) o).getFileName() + "\"");
				}
			} else {
				// Public or anonymous requests get only the public document, and fail with the
				// missing-FUC message when it is absent.
				if (fuc.getIdDocumento() == null){
					context.addStageResult("errorMessage", messages.get("naoExisteFuc"));
					throw new FucException(messages.get("naoExisteFuc"),messages.get("naoExisteFuc"));
				}
				o = new DocumentResponseRepositoryImpl(id);
			} 
		} catch (Exception e) {
			// Every failure, including the FucException thrown above, is wrapped in a new
			// FucException, which routes to the error view.
			throw new FucException(e);
		}
		return (IDocumentResponse) o;
	}

	@OnDocument("openDocument")
	public IDocumentResponse openDocument(IDIFContext context) throws FucException, DocumentRepositoryException, DataSetException {
		DocumentResponseRepositoryImpl impl = null;
		// The requested repository id is served only if at least one report instance document with
		// that id is publicly visible. Otherwise the error message is stored and null is returned.
		Query<ReportInstanceDocument> publicDocumentQuery = reportManagerDB.getReportInstanceDocumentDataSet().query();
		if (context.getRequest().getParameter("idDocumentRepository") != null
				&& publicDocumentQuery.equals("documentId", context.getRequest().getParameter("idDocumentRepository").toString())
						.equals("publicVisibility", "Y").count() > 0) {
			String idDocumentRepository = context.getRequest().getParameter("idDocumentRepository").toString();
			impl = new DocumentResponseRepositoryImpl(new Long(idDocumentRepository));
		} else {
			context.addStageResult("erroObterAnexo", messages.get("erroObterAnexo"));
		}
		return (IDocumentResponse) impl;
	}
	
}
