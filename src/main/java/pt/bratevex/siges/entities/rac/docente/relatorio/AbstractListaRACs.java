/*
 * Serves a listing page of course reports: it builds a grid of courses per school year, each
 * joined to its report configuration and any report already made, and narrows it by institution,
 * year, course, teacher and state filters. It also supplies the data for the filter combo boxes.
 * execute sets a default year, clears the user's locks and publishes permission flags. The upload
 * submit checks for errors and a PDF before handing over to the subclass. The filter fields, the
 * lazily created rule objects and the institution combo cache are state kept on the instance and
 * shared by these handlers.
 */
package pt.bratevex.siges.entities.rac.docente.relatorio;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.csp.Funcionarios;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.CSERules;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.csd.CSDRules;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.rac.rules.utils.EstadoRAC;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.siges.util.calcfields.DescAnoLectivoCalcField;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Subclasses supply the permission checks, lock handling, extra grid columns, custom states and
 * the real upload handling; this class only wires them into the page flow.
 */
public abstract class AbstractListaRACs extends AbstractManutencaoRAC {

	/**
	 * Origin values offered by getOrigemOptionsFilter; ORIGEM_TODAS is also the default of
	 * origemFilter.
	 */
	protected static final String   ORIGEM_FICHEIRO                         = "FICHEIRO";
	protected static final String   ORIGEM_PREENCHIMENTO                    = "PREENCHIMENTO";
	private static final String     ORIGEM_TODAS                            = "TODAS";
	protected static String         PARAM_CODE_DISCIP                       = "codeDiscip";
	protected static String         PARAM_OPERACAO                          = "operacao";
	/**
	 * Id of the extra "all institutions" entry put first in the institution combo; getCursos and
	 * getCursosFilter treat -1 as no institution filter, so picking that entry removes the filter.
	 */
	private static Long             MODELO_GERAL_ID                         = -1l;

	@Parameter(linkToForm = "documentUpload")
	protected Long                  codeCursoDocumentoUpload;

	@Parameter(linkToForm = "documentUpload")
	protected Long                  modeloIdDocumentoUpload;

	/**
	 * Session scoped, so the chosen course is kept across requests; null or -1 applies no course
	 * filter.
	 */
	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected Long                  codeCursoFilter;

	@Parameter(linkToForm = "filterForm")
	protected Long                  codeDocenteFilter;

	@Parameter
	protected Long                  codeInstituic;

	@Parameter(linkToForm = "documentUpload")
	protected Long                  codeInstituicaoDocumentoUpload;

	@Parameter(linkToForm = "documentUpload")
	protected String                codeLectivoDocumentoUpload;

	/**
	 * Session scoped; execute fills a default only while it is null, so a year the user picked
	 * survives later page loads.
	 */
	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected String                codeLectivoFilter;

	@Parameter(linkToForm = "searchForm")
	protected Long                  codInstituic;

	@Parameter(linkToForm = "documentUpload")
	protected DocumentRepositoryEntry docEntry;

	@Parameter(linkToForm = "filterForm")
	protected String                estadoFilter;

	@Parameter
	protected Long                  IDDocumentoUpload;


	@InjectMessages
	protected Map<String, String>   messages;


	@Parameter(linkToForm = "filterForm", defaultValue = ORIGEM_TODAS)
	protected String                origemFilter;

	/**
	 * Read by onSumbit to find the errors raised while binding docEntry.
	 */
	@InjectParameterErrors
	protected ParameterErrors       parameterErrors;

	/**
	 * Created on first use by getCSDRules.
	 */
	protected CSDRules              rulesCSD;

	@Inject
	protected IRulesManager         rulesManager;

	@InjectSIGES
	protected ISIGESInstance        siges;

	/**
	 * Filled on the first getInstituic call and returned as is afterwards, so the institution list
	 * is only queried once per instance.
	 */
	private JSONResponseComboBox    comboInstituicoesCache = null;

	private CSERules                cseRules;

	private SIGESRules              sigesRules;

	/**
	 * Acrescenta calc fields particulares de cada subclasse para a grelha dos RACs.
	 */
	protected abstract void addCustomCalcFields(JSONResponseDataSetGrid<GenericBeanAttributes> response)
	    throws Exception;

	/**
	 * Executa o submit customizado de cada subclasse.
	 * 
	 * @throws NetpaUserPreferencesException
	 */
	protected abstract void customSubmit() throws NetpaUserPreferencesException, Exception;

	@Execute
	public void execute() throws Exception {
		// The default is taken from a query restricted by the join to years that have a report
		// configuration and sorted by code, newest first; if no such year exists the filter stays
		// null and getCursos adds no year filter.
		if (codeLectivoFilter == null) {
			// Para ficar valor por defeito.
			Query<TableLectivo> query = siges.getCSE().getTableLectivoDataSet().query();
			query.addJoin(TableLectivo.FK().configuracaoRelatorioCursos(), JoinType.NORMAL);
			query.sortBy("codeLectivo", SortMode.DESCENDING);
			TableLectivo anosLetivo = query.singleValue();
			if (anosLetivo != null) {
				codeLectivoFilter = anosLetivo.getCodeLectivo();
			}
		}

		// Remover locks do utilizador.
		removeLockersByUser();

		// Setup de acordo com o "user" (docente ou secretaria).
		context.addStageResult("funcionarioPodePublicar", funcionarioPodePublicar());
		// These stage results let the view show or hide create, publish and validate actions
		// according to the subclass checks.
		context.addStageResult("funcionarioPodeCriar", funcionarioPodeCriar());
		context.addStageResult("funcionarioPodeValidar", funcionarioPodeValidar());
	}

	/**
	 * Permission hooks called by execute on every page load.
	 */
	protected abstract Boolean funcionarioPodeCriar() throws DataSetException, Exception;

	protected abstract Boolean funcionarioPodePublicar() throws DataSetException, Exception;

	protected abstract Boolean funcionarioPodeValidar() throws DataSetException, Exception;

	@OnAJAX("anosLectivosFilter")
	public IJSONResponse getAnosLectivosFilter() throws Exception {
		JSONResponseComboBox response = new JSONResponseComboBox("anoLectivo", context);

		Query<TableLectivo> query = siges.getCSE().getTableLectivoDataSet().query();
		// Only years that have a course report configuration are offered. This matches the
		// join used for the default in execute.
		query.addJoin(TableLectivo.FK().configuracaoRelatorioCursos(), JoinType.NORMAL);
		query.sortBy("codeLectivo", SortMode.DESCENDING);
		// LinkedHashMap keeps the descending order of the query, so the combo lists the newest
		// year first.
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		for (TableLectivo lectivo : query.asList()) {
			result.put(lectivo.getCodeLectivo(), SIGESStoredProcedures.getAnoLectivoDescription(lectivo.getCodeLectivo()));
		}
		response.setRecords(result);

		return response;
	}

	/**
	 * getCSDRules, getCSERules and getSIGESRules each create their rules object on first call and
	 * reuse the stored one afterwards.
	 */
	protected CSDRules getCSDRules() throws Exception {
		if (rulesCSD == null) {
			rulesCSD = CSDRules.getInstance(siges, context);
		}

		return rulesCSD;
	}

	protected CSERules getCSERules() throws Exception {
		if (cseRules == null) {
			cseRules = CSERules.getInstance(siges);
		}

		return cseRules;
	}

	@OnAJAX("getCursos")
	public IJSONResponse getCursos() throws Exception {
		// These names must match the column aliases of the SQL below; ESTADO is selected but not
		// listed, as it only serves the outer WHERE.
		String[] fields = { "codeCurso", "nameCurso", "codeLectivo", "codeInstituic", "descInstituic",
		    "MODELO_ID", "MODELO_DESCRICAO" };
		StringBuffer query = new StringBuffer();
		// The whole join is wrapped in an outer SELECT so the state condition can be applied to
		// the ESTADO alias after the joins.
		query.append("SELECT * FROM (\n");
		query.append("SELECT DISTINCT THIS_.CD_CURSO AS codeCurso ,\n");
		query.append("                THIS_.NM_CURSO AS nameCurso,\n");
		query.append("                HISTALUNS1_.CD_LECTIVO AS codeLectivo,\n");
		query.append("                TABLEINSTI4_.CD_INSTITUIC AS codeInstituic,\n");
		query.append("                TABLEINSTI4_.DS_INSTITUIC AS descInstituic,\n ");
		query.append("                HISTALUNS_3_.ID AS MODELO_ID,\n");
		query.append("                HISTALUNS_3_.DESCRICAO AS MODELO_DESCRICAO,\n");
		query.append("                HISTALUNS_4_.ESTADO \n");
		query.append("  FROM CSE.T_CURSOS THIS_\n");
		query.append(" INNER JOIN SIGES.T_TBINSTITUIC TABLEINSTI4_\n");
		query.append("    ON THIS_.CD_INSTITUIC = TABLEINSTI4_.CD_INSTITUIC\n");
		query.append("  INNER JOIN CSE.T_HISTALUN HISTALUNS1_\n");
		query.append("    ON THIS_.CD_CURSO = HISTALUNS1_.CD_CURSO\n");
		query.append("  INNER JOIN CSE.T_TBLECTIVO HISTALUNS_2_\n");
		query.append("    ON HISTALUNS1_.CD_LECTIVO = HISTALUNS_2_.CD_LECTIVO\n");
		query.append("  INNER JOIN RAC.T_CONFIGURACAO_RELATORIO_CURSO HISTALUNS_3_\n");
		query.append("    ON HISTALUNS_2_.CD_LECTIVO = HISTALUNS_3_.CD_LECTIVO\n");
		// Modelo sem instituição aplica-se a todas as instituições.
		query.append("    AND NVL(HISTALUNS_3_.CD_INSTITUIC,THIS_.CD_INSTITUIC) = THIS_.CD_INSTITUIC\n");
		// An inner join is used when filtering by a real state, since courses without a report
		// could never match; otherwise a left outer join keeps them with ESTADO null, which the
		// "POR_CRIAR" branch depends on.
		if (EstadoRAC.getAll().contains(estadoFilter)) {
			query.append("  INNER JOIN RAC.T_RELATORIO_CURSO HISTALUNS_4_\n");
		} else {
			query.append("  LEFT OUTER JOIN RAC.T_RELATORIO_CURSO HISTALUNS_4_\n");
		}
		query.append("    ON HISTALUNS_4_.CD_LECTIVO = HISTALUNS1_.CD_LECTIVO\n");
		query.append("    AND HISTALUNS_4_.CD_CURSO = HISTALUNS1_.CD_CURSO \n");
		// Matching on the configuration id as well ties each report to the model of its own year
		// and course.
		query.append("    AND HISTALUNS_3_.ID = HISTALUNS_4_.CONFIGURACAO_RC_ID \n");
		// A teacher always sees only their own courses; other users see everything unless they
		// choose a teacher. For example a non-teacher with codeDocenteFilter 42 gets
		// codeFuncionario 42, while for a teacher codeDocenteFilter is ignored.
		if (NetpaUserPreferences.getUserPreferences(context).isDocente()
		    || this.codeDocenteFilter != null) {
			Long codeFuncionario = getFuncionarioUser().getCodeFuncionario();
			if (!NetpaUserPreferences.getUserPreferences(context).isDocente()) {
				// Vai filtrar por docente.
				codeFuncionario = codeDocenteFilter;
			}
			// Keeps only year and course pairs where the chosen employee has a REG_DOCENTE row
			// with a course set.
			query.append("WHERE (HISTALUNS1_.CD_LECTIVO, HISTALUNS1_.CD_CURSO) IN (SELECT RD.CD_LECTIVO, RD.CD_CURSO FROM REG_DOCENTE RD WHERE RD.CD_DOCENTE = " + codeFuncionario + " AND CD_CURSO IS NOT NULL ) ");
		}
		query.append(" ) ");
		// Trace: estadoFilter "POR_CRIAR" is not in EstadoRAC.getAll(), so the left outer join is
		// used and this branch is skipped for the ESTADO IS NULL one below.
		if (EstadoRAC.getAll().contains(estadoFilter)) {
			query.append("WHERE ESTADO = '" + estadoFilter + "'");
		} else if ("POR_CRIAR".equals(estadoFilter)) {
			query.append("WHERE ESTADO IS NULL ");
		}

		// Oracle dialect is needed because the SQL uses NVL and a tuple IN.
		SQLDataSet ds = new SQLDataSet(siges.getSession(),
		    query.toString(), SQLDialect.ORACLE);
		JSONResponseDataSetGrid<GenericBeanAttributes> response = new JSONResponseDataSetGrid<GenericBeanAttributes>(
		    ds, fields);
		response.addCalculatedField("descAnoLectivo", new DescAnoLectivoCalcField());

		// Comparing the text with "-1" skips the filter when the "all institutions" entry
		// (MODELO_GERAL_ID) was chosen.
		if (codeInstituic != null && !"-1".equals(codeInstituic.toString())) {
			response.addFilter(new Filter("codeInstituic", FilterType.EQUALS, codeInstituic.toString()));
		}
		// Subclass columns are added before the year and course filters; handleRestActions runs
		// last and so sees every filter.
		addCustomCalcFields(response);

		// Year and course filters are applied on the grid response rather than in the SQL, and
		// each is skipped when null or "-1".
		if (codeLectivoFilter != null && !"-1".equals(codeLectivoFilter)) {
			response.addFilter(new Filter("codeLectivo", FilterType.EQUALS, codeLectivoFilter.toString()));
		}
		if (codeCursoFilter != null && !"-1".equals(codeCursoFilter.toString())) {
			response.addFilter(new Filter("codeCurso", FilterType.EQUALS, codeCursoFilter.toString()));
		}

		handleRestActions(response);
		return response;
	}

	@OnAJAX("cursosFilter")
	public IJSONResponse getCursosFilter() throws Exception {
		JSONResponseDataSetComboBox<Cursos> response = new JSONResponseDataSetComboBox<Cursos>(
		    (IDataSet<Cursos>) siges.getCSE().getCursosDataSet(),
		    "nameCurso", true);

		// Same rule as in getCursos: -1 means every institution.
		if (codeInstituic != null && !codeInstituic.equals(-1l)) {
			response.addFilter(new Filter(Cursos.FK().tableInstituic().CODEINSTITUIC(),
			    FilterType.EQUALS, codeInstituic + ""));
		}

		// With several institutions active, non-teacher staff only get courses of their own
		// institutions or courses with no institution.
		if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva() && !NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			String instituicoes = NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario();
			if (StringUtils.isBlank(instituicoes)) {
				// A blank list is replaced by a fixed code so the IN clause never ends up empty.
				instituicoes = "-999";
			}
			response.addFilter(new Filter(FilterType.SQL, "  ( this_.cd_instituic IS NULL OR this_.cd_instituic IN (" + instituicoes + "))   "));
		}
		// Only active courses are offered.
		response.addFilter(new Filter("codeActivo", FilterType.EQUALS, "S"));

		return response;
	}

	/**
	 * States the subclass offers in the state filter, keyed by the character used as the filter
	 * value.
	 */
	public abstract Map<Character, String> getCustomEstados();

	@OnAJAX("docentesFilter")
	public IJSONResponse getDocentesFilter() throws Exception {
		JSONResponseDataSetComboBox<Funcionarios> response = new JSONResponseDataSetComboBox<Funcionarios>(
		    (IDataSet<Funcionarios>) siges.getCSP().getFuncionariosDataSet(),
		    Funcionarios.FK().individuo().NAMECOMPLETO(), true);
		// Only active employees flagged as teachers are offered.
		response.addFilter(new Filter("activo", FilterType.EQUALS, "S"));
		// Apenas os docentes
		response.addFilter(new Filter("docente", FilterType.EQUALS, "S"));
		return response;
	}

	public List<Option<String>> getEstadosOptionsFilter() {
		List<Option<String>> result = new ArrayList<Option<String>>();
		result.add(new Option<String>("TODOS", messages.get("todas")));
		result.add(new Option<String>("POR_CRIAR", messages.get("porCriar")));
		for (Map.Entry<Character, String> entry : getCustomEstados().entrySet()) {
			result.add(new Option<String>(entry.getKey().toString(), entry.getValue()));
		}
		return result;
	}

	protected String getFiltroGraus() throws ConfigurationException {
		return null;
	}

	@SuppressWarnings("unchecked")
	@OnAJAX("getInstituic")
	public IJSONResponse getInstituic() throws Exception {
		// The branch below runs only on the first call; later calls return the cached combo even
		// if preferences change.
		if (comboInstituicoesCache == null) {
			Query<TableInstituic> query = null;

			// Same rule as getCursosFilter: non-teacher staff in multi-institution mode only see
			// their own institutions.
			if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva() && !NetpaUserPreferences.getUserPreferences(context).isDocente()) {
				query = (Query<TableInstituic>) getSIGESRules().getInstituicoes(NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario()).getResult();
			} else {
				query = (Query<TableInstituic>) getSIGESRules().getInstituicoes().getResult();
			}

			comboInstituicoesCache = new JSONResponseComboBox("instituic", context);
			List<TableInstituic> instituicoes = query.asList();
			// Relies on the list returned by asList accepting inserts; the "all institutions"
			// entry goes to position 0 so it is shown first.
			instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));
			comboInstituicoesCache.setRecords(instituicoes, "codeInstituic",
			    "descInstituic");
		}
		return comboInstituicoesCache;
	}

	public abstract String getLockStatus(String locker, Long codeCurso, Long codeDocente) throws Exception;

	public abstract Boolean getMostrarFiltroOrigem() throws ConfigurationException;

	/**
	 * Options are fixed and follow the ORIGEM_ constants.
	 */
	public List<Option<String>> getOrigemOptionsFilter() {
		List<Option<String>> result = new ArrayList<Option<String>>();
		result.add(new Option<String>(ORIGEM_TODAS, messages.get("origemTodas")));
		result.add(new Option<String>(ORIGEM_FICHEIRO, messages.get("origemFicheiro")));
		result.add(new Option<String>(ORIGEM_PREENCHIMENTO, messages.get("origemPreenchimento")));

		return result;
	}

	protected SIGESRules getSIGESRules() throws Exception {
		if (sigesRules == null) {
			sigesRules = SIGESRules.getInstance(siges);
		}

		return sigesRules;
	}

	/**
	 * Permite que as subclasses adicionem mais funcionalidades ao response.
	 * 
	 * @param response
	 */
	protected void handleRestActions(JSONResponseDataSetGrid<GenericBeanAttributes> response) {
		// Ver as classes concretas
	}

	/**
	 * Verifica o documento submetido antes de delegar nas subclasses o seu tratamento.
	 * 
	 * @throws Exception
	 */
	@OnSubmit(value = "documentUpload")
	public void onSumbit() throws Exception {
		// Errors originados da validação do upload.
		ParameterErrorList errosUpload = parameterErrors.getErrorsForParameter("docEntry");
		// On upload errors the first message is shown as a warning and the error list for docEntry
		// is emptied afterwards, leaving no errors for that parameter in parameterErrors.
		if (errosUpload != null && !errosUpload.getErrorList().isEmpty()) {
			context.addResultMessage("warn", messages.get("uploadError"),
			    ((ParameterError) errosUpload.getErrorList().get(0)).getMessage(), true);
			errosUpload.getErrorList().clear();
		} else if (docEntry != null) {
			// The check is on getMimeType text without regard to case: "PDF" passes, while any
			// other value, including null, gets the error message.
			if (!"pdf".equalsIgnoreCase(docEntry.getMimeType())) {
				// Tem de ser PDF
				context.addResultMessage("error", "", messages.get("docEntryPDF"), true);
			} else {
				// The subclass handler runs only for an error-free PDF upload.
				customSubmit();
			}
		}
	}

	/**
	 * Publica todos os RACs validados (submetidos).
	 * 
	 * @throws Exception
	 */
	public abstract ServerProcessResult publicaValidas() throws Exception;

	/**
	 * Called by execute on every page load, before the permission flags are set.
	 */
	protected abstract void removeLockersByUser() throws NetpaUserPreferencesException, Exception;
}
