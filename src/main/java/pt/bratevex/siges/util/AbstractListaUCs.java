/*
 * Backs the pages that list course units for one of two modes, FUC or RUC; a subclass picks the
 * mode by overriding isFUCMode or isRUCMode, both of which return false here. execute prepares the
 * page: it picks a default school year, clears the user's locks and publishes permission flags.
 * The AJAX handlers then fill the filter combo boxes and the main grid. The grid reads the filter
 * fields, some of which are kept in the session, and chooses its data set by the user's role and
 * the mode. Subclasses supply the permissions, the states, the locks, the extra columns and
 * filters, and the handling of an accepted PDF upload.
 */
package pt.bratevex.siges.util;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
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
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.dataset.UnsupportedDataSetFeature;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ConcatenateFields;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.csp.Funcionarios;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.siges.TableDepart;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.data.siges.TablePeriodos;
import pt.bratevex.siges.model.rules.CSERules;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.csd.CSDRules;
import pt.bratevex.siges.model.rules.csd.uc.DocenteCoordenacaoContext;
import pt.bratevex.siges.model.rules.csd.uc.DocenteUCContext;
import pt.bratevex.siges.model.rules.fuc.FichaRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.siges.util.calcfields.DescAnoLectivoCalcField;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@SuppressWarnings("serial")
public abstract class AbstractListaUCs extends AbstractManutencaoUC {

	/**
	 * Values for origemFilter; either of the first two makes getDisciplinas ask the rules for
	 * units that have a record.
	 */
	protected static final String ORIGEM_FICHEIRO       = "FICHEIRO";
	protected static final String ORIGEM_PREENCHIMENTO  = "PREENCHIMENTO";
	private static final String ORIGEM_TODAS           = "TODAS";

	/**
	 * These parameter names are not read anywhere in this class.
	 */
	protected static String PARAM_CODE_DISCIP = "codeDiscip";
	protected static String PARAM_OPERACAO    = "operacao";
	/**
	 * Institution code of the "all institutions" entry that getInstituic puts first; the handlers
	 * treat -1 as "no institution filter".
	 */
	private static Long MODELO_GERAL_ID       = -1L;

	@Parameter(linkToForm = "documentUpload")
	protected Long codeCursoDocumentoUpload;

	/**
	 * Session scope keeps this filter value across requests, so it is still set when the user
	 * returns to the page.
	 */
	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected Long codeCursoFilter;

	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected Long codeDepartamentoFilter;

	@Parameter
	protected String codeDiscipCurso;
	@Parameter
	protected String codePeriodoCurso;

	@Parameter(linkToForm = "documentUpload")
	protected Long codeDiscipDocumentoUpload;

	@Parameter(linkToForm = "filterForm")
	protected Long codeDiscipFilter;

	@Parameter(linkToForm = "filterForm")
	protected Long codeDocenteFilter;

	@Parameter
	protected Long modeloId;
	@Parameter
	protected Long codeInstituic;

	@Parameter(linkToForm = "documentUpload")
	protected Long codeInstituicaoDocumentoUpload;

	@Parameter(linkToForm = "documentUpload")
	protected Long modeloIdDocumentoUpload;

	@Parameter(linkToForm = "documentUpload")
	protected String codeLectivoDocumentoUpload;

	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected String codeLectivoFilter;

	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected String descricaoModeloFilter;

	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected String codePeriodoFilter;

	@Parameter(linkToForm = "documentUpload")
	protected Long codePlanoDocumentoUpload;

	@Parameter(linkToForm = "documentUpload")
	protected Long codeRamoDocumentoUpload;

	@Parameter(linkToForm = "documentUpload")
	protected String codePeriodoDocumentoUpload;

	@Parameter(linkToForm = "searchForm")
	protected Long codInstituic;

	@Parameter(linkToForm = "documentUpload")
	protected DocumentRepositoryEntry docEntry;

	@Parameter(linkToForm = "filterForm")
	protected String estadoFilter;

	protected FichaRules fichaRules;

	@Parameter
	protected Long IDDocumentoUpload;

	@InjectMessages
	protected Map<String, String> messages;

	/**
	 * Starts as ORIGEM_TODAS, which matches neither of the values that turn comRegisto on in
	 * getDisciplinas.
	 */
	@Parameter(linkToForm = "filterForm", defaultValue = ORIGEM_TODAS)
	protected String origemFilter;

	@InjectParameterErrors
	protected ParameterErrors parameterErrors;

	protected CSDRules rulesCSD;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	/**
	 * Built on the first getInstituic call and reused by later calls on the same instance.
	 */
	private JSONResponseComboBox comboInstituicoesCache = null;
	private CSERules cseRules;
	private SIGESRules sigesRules;

	/**
	 * Lets a subclass add grid columns after the id and descAnoLectivo fields; comRegisto is the
	 * flag that getDisciplinas computed.
	 */
	protected abstract void addCustomCalcFields(JSONResponseDataSetGrid<GenericBeanAttributes> jsonResponse, boolean comRegisto) throws Exception;

	/**
	 * Método para adicionar filtros adicionais ao filtro
	 *
	 * @param jsonResponse
	 * @throws DataSetException
	 * @throws UnsupportedDataSetFeature
	 */
	protected abstract void addCustomFilters(JSONResponseDataSetGrid<GenericBeanAttributes> jsonResponse) throws UnsupportedDataSetFeature, DataSetException;

	/**
	 * Copies the year and course from a coordination context into the filters, so the grid opens
	 * already narrowed to them.
	 */
	@Override
	public void customizeDocenteCoordenacaoCursoContext(DocenteCoordenacaoContext docenteCoordenacaoContext) {
		codeLectivoFilter = docenteCoordenacaoContext.getCodeLectivo();
		codeCursoFilter = docenteCoordenacaoContext.getCodeCurso();
	}

	/**
	 * Same as above for a teaching context, filling year, period and unit.
	 */
	@Override
	public void customizeDocenteUCContext(DocenteUCContext docenteUCContext) {
		codeLectivoFilter = docenteUCContext.getCodeLectivo();
		codePeriodoFilter = docenteUCContext.getCodePeriodo();
		codeDiscipFilter = docenteUCContext.getCodeDiscip();
	}


	/**
	 * Adiciona a Upload ao Repositório.
	 *
	 * @throws NetpaUserPreferencesException
	 * @throws Exception
	 */
	protected abstract void customSubmit() throws NetpaUserPreferencesException, Exception;

	/**
	 * Método de entrada da página, inicializa as permissões dos parâmetros de
	 * edição da disciplina.
	 *
	 * @throws Exception
	 */
	@Execute
	public void execute() throws Exception {
		// Runs only when no year is set, for example on a first visit, since the field is
		// session-scoped.
		if (codeLectivoFilter == null) {
			Query<TableLectivo> query = siges.getCSE().getTableLectivoDataSet().query();

			// The NORMAL join keeps only years that have at least one configuration for the
			// current mode.
			if (isFUCMode()) {
				query.addJoin(TableLectivo.FK().configuracaos(),
						JoinType.NORMAL);
			} else {
				query.addJoin(TableLectivo.FK().configuracaoRucs(),
						JoinType.NORMAL);
			}

			// With the newest year first, singleValue yields the default year; if no year has a
			// configuration, the filter stays null.
			query.sortBy("codeLectivo",
					SortMode.DESCENDING);

			TableLectivo anosLetivo = query.singleValue();
			if (anosLetivo != null) {
				codeLectivoFilter = anosLetivo.getCodeLectivo();
			}
		}
		// Runs before the permission flags are published, so the page never starts with locks left
		// by this user.
		removeLockersByUser();

		// Each flag is computed by the subclass and exposed to the view under the name shown.
		context.addStageResult("funcionarioPodePublicar", funcionarioPodePublicar());
		context.addStageResult("funcionarioPodeCriar", funcionarioPodeCriar());
		context.addStageResult("funcionarioPodeValidar", funcionarioPodeValidar());
		context.addStageResult("funcionarioPodeFinalizar", funcionarioPodeFinalizar());
		context.addStageResult("funcionarioPodeAtualizar", funcionarioPodeAtualizar());

		boolean showDescricaoModelo = false;
		if (isFUCMode()) {
			Query<Configuracao> query = siges.getFUC().getConfiguracaoDataSet().query();
			query.setDistinct(true);
			query.addField("descricao");
			// The model description column is shown only when there are at least two distinct
			// descriptions; with a single model it would add nothing.
			showDescricaoModelo = query.count() > 1;
		} else {
			Query<ConfiguracaoRuc> query = siges.getRUC().getConfiguracaoRucDataSet().query();
			query.setDistinct(true);
			query.addField("descricao");
			showDescricaoModelo = query.count() > 1;
		}
		context.addStageResult("showDescricaoModelo", showDescricaoModelo);
	}

	protected abstract Boolean funcionarioPodeAtualizar() throws DataSetException, Exception;

	protected abstract Boolean funcionarioPodeCriar() throws DataSetException, Exception;

	protected abstract Boolean funcionarioPodeFinalizar() throws DataSetException, Exception;

	protected abstract Boolean funcionarioPodePublicar() throws DataSetException, Exception;

	protected abstract Boolean funcionarioPodeValidar() throws DataSetException, Exception;

	/**
	 * Fills the year combo with every year that has a configuration for the current mode, newest
	 * first.
	 */
	@OnAJAX("anosLectivosFilter")
	public IJSONResponse getAnosLectivosFilter() throws Exception {
		JSONResponseComboBox response = new JSONResponseComboBox("anoLectivo", context);

		Query<TableLectivo> query = siges.getCSE().getTableLectivoDataSet().query();

		if (isFUCMode()) {
			query.addJoin(TableLectivo.FK().configuracaos(), JoinType.NORMAL);
		} else {
			query.addJoin(TableLectivo.FK().configuracaoRucs(), JoinType.NORMAL);
		}

		query.sortBy("codeLectivo", SortMode.DESCENDING);

		// LinkedHashMap keeps insertion order, so the "all" entry under key "-1" stays first and
		// the years stay in descending order.
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		result.put("-1", messages.get("todos"));

		for (TableLectivo lectivo : query.asList()) {
			result.put(lectivo.getCodeLectivo(),
					SIGESStoredProcedures.getAnoLectivoDescription(lectivo
							.getCodeLectivo()));
		}
		response.setRecords(result);

		return response;
	}

	/**
	 * Created on the first call and cached in rulesCSD for this instance.
	 */
	protected CSDRules getCSDRules() throws Exception {
		if (rulesCSD == null)
			rulesCSD = CSDRules.getInstance(siges, context);
		return rulesCSD;
	}

	protected CSERules getCSERules() throws Exception {
		if (cseRules == null)
			cseRules = CSERules.getInstance(siges);
		return cseRules;
	}

	/**
	 * Base value for the comRegisto flag in getDisciplinas; a subclass may override it to always
	 * ask for units that have a record.
	 */
	protected boolean getComRegisto() {
		return false;
	}

	@OnAJAX("getCursos")
	public IJSONResponse getCursos() throws Exception {
		// Returns the active, public courses whose active plans contain the unit in
		// codeDiscipCurso, either directly or through an option group.
		String[] fields = { "codeCurso", "nameCurAbr", "nameCurso" };

		// Only numeric codes go into the statement; anything else matches nothing
		String codeDiscipSQL = codeDiscipCurso != null && codeDiscipCurso.matches("-?\\d+") ? codeDiscipCurso : "null";
		// Doubling each single quote keeps the period code inside the SQL string literal it is
		// placed in.
		String codePeriodoSQL = codePeriodoCurso == null ? null : codePeriodoCurso.replace("'", "''");

		StringBuilder sql = new StringBuilder();

		sql.append("SELECT DISTINCT C.CD_CURSO AS ID, C.CD_CURSO AS codeCurso,\n");
		sql.append("       C.NM_CURSO ||\n");
		// Appends " (abbreviation)" to the course name unless the abbreviation is null or equals
		// the course code as text; for example, name "Curso X" with abbreviation "CX" gives "Curso
		// X (CX)".
		sql.append("       DECODE(C.NM_CUR_ABR, NULL, '',\n");
		sql.append("              DECODE(C.NM_CUR_ABR, TO_CHAR(C.CD_CURSO), '',\n");
		sql.append("              ' (' || C.Nm_Cur_Abr || ')')) AS nameCurso \n");
		sql.append("FROM   PLANDISC PD, DISOPCAO OPC, CURSOS C , PLANOS P\n");
		// The (+) outer join keeps plan rows that have no option group, so NVL falls back to the
		// plan's own unit code.
		sql.append("WHERE  PD.CD_GRUPO                      = OPC.CD_GRUPO(+)\n");
		sql.append("AND    PD.CD_CURSO                      = C.CD_CURSO\n");
		sql.append("AND    PD.CD_CURSO                      = P.CD_CURSO\n");
		sql.append("AND    PD.CD_PLANO                      = P.CD_PLANO\n");
		sql.append("AND    NVL(OPC.CD_DISCIP, PD.CD_DISCIP) = " + codeDiscipSQL + "\n");
		sql.append("AND    PD.CD_ACTIVA                     = 'S'\n");
		sql.append("AND    C.CD_PUBLICO                     = 'S'\n");
		sql.append("AND    C.CD_ACTIVO                      = 'S'\n");
		sql.append("AND    NVL(OPC.PUBLICO, 'S')            = 'S'\n");
		sql.append("AND    NVL(OPC.CD_ACTIVA, 'S')          = 'S'\n");
		sql.append("AND    PD.PUBLICO                       = 'S'\n");
		sql.append("AND    P.CD_PUBLICO                     = 'S'\n");
		sql.append("AND    P.CD_ACTIVO                      = 'S'\n");

		// When the configuration works per period, the courses are also limited to those where the
		// unit can be taken in the requested period.
		Boolean porPeriodo = FUCConfiguration.getInstance().isFucPorPeriodo();
		if(porPeriodo) {
			// Wrapping the list in commas makes the match exact: a stored "1,2" becomes ",1,2,",
			// which matches period "1" but not period "12".
			sql.append("AND ',' || PD.CD_DUR_INSCRICAO || ','  LIKE '%," + codePeriodoSQL + ",%' \n" );
		}
		sql.append("ORDER BY C.CD_CURSO ASC\n");

		// Oracle dialect is required because the statement uses DECODE, NVL and (+) joins.
		SQLDataSet ds = new SQLDataSet(siges.getSession(), sql.toString(), SQLDialect.ORACLE);

		JSONResponseDataSetGrid<GenericBeanAttributes> response = new JSONResponseDataSetGrid<GenericBeanAttributes>((IDataSet) ds, fields);
		response.addDefaultSort(new Sort(SortMode.ASCENDING, "codeCurso"));
		return response;
	}

	/**
	 * Combo of active courses, narrowed by institution and department when they are set to
	 * anything other than -1.
	 */
	@OnAJAX("cursosFilter")
	public IJSONResponse getCursosFilter() throws Exception {
		JSONResponseDataSetComboBox<Cursos> response = new JSONResponseDataSetComboBox<Cursos>((IDataSet) siges.getCSE().getCursosDataSet(), "nameCurso", true);

		if (codeInstituic != null && !codeInstituic.equals(-1L)) {
			response.addFilter(new Filter(Cursos.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS, codeInstituic+""));
		}

		if (codeDepartamentoFilter != null && !codeDepartamentoFilter.equals(-1L)) {
			response.addFilter(new Filter(Cursos.FK().tableDepart().CODEDEPART(), FilterType.EQUALS, codeDepartamentoFilter.toString()));
		}


		// With several institutions active, staff who are not teachers see only courses with no
		// institution or from their own institutions.
		if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva() && !NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			String instituicoes = NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario();
			// A blank list is swapped for the fixed code -999, so the IN list is never empty.
			if (StringUtils.isBlank(instituicoes)) {
				instituicoes = "-999";
			}

			response.addFilter(new Filter(FilterType.SQL, "  ( this_.cd_instituic IS NULL OR this_.cd_instituic IN (" + instituicoes + "))   "));
		}

		/**
		 * Só retorana cursos activos
		 */
		response.addFilter(new Filter("codeActivo", FilterType.EQUALS, "S"));

		return response;
	}

	public abstract Map<Character, String> getCustomEstados();

	/**
	 * Combo of public departments; with several institutions active, staff who are not teachers
	 * see departments linked to their institutions or linked to none.
	 */
	@OnAJAX("departamentosFilter")
	public IJSONResponse getDepartamentosFilter() throws Exception {
		JSONResponseDataSetComboBox<TableDepart> response = new JSONResponseDataSetComboBox<TableDepart>((IDataSet) siges.getSIGES().getTableDepartDataSet(), "descDepart", true);
		if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva() && !NetpaUserPreferences.getUserPreferences(context).isDocente()) {

			String instituicoes = NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario();
			if (StringUtils.isBlank(instituicoes)) {
				instituicoes = "-999";
			}

			// The first branch of the union takes departments with no row in assoc_depart_inst;
			// the second takes those linked to one of the user's institutions.
			StringBuilder filtro = new StringBuilder();
			filtro.append("this_.cd_depart in (select cd_depart\n");
			filtro.append("                    from   tbdepart d\n");
			filtro.append("                    where (select count(*)\n");
			filtro.append("                           from   assoc_depart_inst\n");
			filtro.append("                           where  cd_depart = d.cd_depart) = 0\n");
			filtro.append("                    union \n");
			filtro.append("                    select cd_depart \n");
			filtro.append("                    from   assoc_depart_inst \n");
			filtro.append("                    where  cd_instituic in (" + instituicoes + " ))\n");

			response.addFilter(new Filter(FilterType.SQL, filtro.toString()));
		}

		/**
		 * Só retorana departamentos publicos
		 */
		response.addFilter(new Filter("codePublico", FilterType.EQUALS, "S"));

		return response;
	}

	/**
	 * Fills the model combo with the configurations of the selected year, and of the institution
	 * too when one other than -1 is chosen.
	 */
	@OnAJAX("getDescricaoModelos")
	public IJSONResponse getDescricaoModelos() throws Exception {
		JSONResponseComboBox comboDescricaoModelos = new JSONResponseComboBox("descricaoModelo", context);

		if (isFUCMode()) {
			Query<Configuracao> query = siges.getFUC().getConfiguracaoDataSet().query();

			query.equals(Configuracao.FK().tableLectivo().CODELECTIVO(), codeLectivoFilter);
			if (codeInstituic != null && !codeInstituic.equals(-1L)) {
				query.equals(Configuracao.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
			}
			comboDescricaoModelos.setRecords(query.asList(), "id", "descricao");
		} else {
			Query<ConfiguracaoRuc> query = siges.getRUC().getConfiguracaoRucDataSet().query();

			query.equals(ConfiguracaoRuc.FK().tableLectivo().CODELECTIVO(), codeLectivoFilter);
			if (codeInstituic != null && !codeInstituic.equals(-1L)) {
				query.equals(ConfiguracaoRuc.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
			}
			comboDescricaoModelos.setRecords(query.asList(), "id", "descricao");
		}
		return comboDescricaoModelos;
	}

	/**
	 * Feeds the main grid: it picks a data set from the user's role and the mode, then adds the id
	 * and year columns, the subclass columns and the filters.
	 */
	@OnAJAX("getDisciplinas")
	public IJSONResponse getDisciplinas() throws Exception {
		String[] fields = {
				"codeDiscip",
				"codeLectivo",
				"descDiscip",
				"codeFuncionario",
				"codeInstituic",
				"PERIODOS",
				"ANOS",

				"businessId",
				"id_MODELO",
				"descricao_MODELO",
				"codePeriodo",
		};

		boolean comRegisto = (ORIGEM_FICHEIRO.equals(origemFilter) || ORIGEM_PREENCHIMENTO.equals(origemFilter) || (estadoFilter != null&& estadoFilter.length() == 1
				&& getCustomEstados().containsKey(estadoFilter.charAt(0))) || getComRegisto());

		JSONResponseDataSetGrid<GenericBeanAttributes> response = null;
		// These eight field names make up the composite row id built below.
		String idFields = "codeDiscip"
				+ "," + "codeLectivo"
				+ "," + "codeInstituic"
				+ "," + "codePeriodo";

		idFields += "," + "codeCurso";
		idFields += "," + "codePlano";
		idFields += "," + "codeRamo";
		idFields += "," + "id_MODELO";

		SQLDataSet ds = null;
		// Staff who are not teachers and have no teacher filter get every unit with open classes,
		// limited to their institutions.
		if (!NetpaUserPreferences.getUserPreferences(context).isDocente() && codeDocenteFilter == null) {
			if (isRUCMode()) {
				ds = (SQLDataSet) CSERules.getInstance(siges).getDisciplinasComTurmasAbertasPlanosAtivosRUC(NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario(),
						codeDepartamentoFilter, codeCursoFilter,
						codeLectivoFilter, codePeriodoFilter,
						getFiltroGraus(), comRegisto,
						getMostrarTodasExistentes(), comRegisto).getResult();
			} else if (isFUCMode()) {
				ds = (SQLDataSet) CSERules.getInstance(siges).getDisciplinasComTurmasAbertasPlanosAtivosFUC(NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario(),
						codeDepartamentoFilter, codeCursoFilter,
						codeLectivoFilter, codePeriodoFilter,
						getFiltroGraus(), comRegisto,
						getMostrarTodasExistentes(), comRegisto).getResult();
			}
		} else {
			// Otherwise the units come from teaching assignments: a teacher's own code by default.
			Long codeFuncionario = getFuncionarioUser().getCodeFuncionario();

			// A staff user who is not a teacher reaches this branch only with a teacher filter
			// set, so that teacher's code is used instead.
			if (!NetpaUserPreferences.getUserPreferences(context).isDocente()) {
				codeFuncionario = codeDocenteFilter;
			}

			if (isRUCMode()) {
				ds = (SQLDataSet) CSDRules.getInstance(siges, context).getDisciplinasRegenciaDocentePlanosAtivosRUC(
						codeLectivoFilter, codeFuncionario, codeDepartamentoFilter,
						codeCursoFilter, codePeriodoFilter, comRegisto,
						getMostrarTodasExistentes(), comRegisto).getResult();
			} else if (isFUCMode()) {
				ds = (SQLDataSet) CSDRules.getInstance(siges, context).getDisciplinasRegenciaDocentePlanosAtivosFUC(
						codeLectivoFilter, codeFuncionario,
						codeDepartamentoFilter, codeCursoFilter,
						codePeriodoFilter, comRegisto,
						getMostrarTodasExistentes(), comRegisto).getResult();
			}
		}

		response = new JSONResponseDataSetGrid<GenericBeanAttributes>((IDataSet) ds, fields);


		// Any institution other than -1 narrows the rows to that institution.
		if (codeInstituic != null && !"-1".equals(codeInstituic.toString())) {
			response.addFilter(new Filter("codeInstituic", FilterType.EQUALS, codeInstituic.toString()));
		}

		List<String> sep = new ArrayList<>();
		sep.add("-");
		// ConcatenateFields builds the calculated "id" from the eight fields in idFields with the
		// single separator "-".
		response.addCalculatedField("id", new ConcatenateFields(idFields, sep));

		// The year code and teacher code are left out of exports; the year is exported through
		// descAnoLectivo instead.
		response.setFieldsToExcludeFromExport(Arrays.asList(new String[] {"codeLectivo", "codeFuncionario"}));
		response.addCalculatedField("descAnoLectivo", new DescAnoLectivoCalcField());

		// Called before the filters are added, so a subclass column is present whatever filters
		// apply.
		addCustomCalcFields(response, comRegisto);

		/**
		 * Filtro Ano Lectivo
		 */
		if (codeLectivoFilter != null && !"-1".equals(codeLectivoFilter)) {
			// The value "-1" comes from the "all" entry of the year combo and means no year
			// filter.
			response.addFilter(new Filter("codeLectivo", FilterType.EQUALS, codeLectivoFilter));
		}

		/**
		 * Filtro Descrição Modelo
		 */
		if (descricaoModeloFilter != null && !"-1".equals(descricaoModeloFilter)) {
			// The model combo sends the configuration id, which is matched against id_MODELO.
			response.addFilter(new Filter("id_MODELO", FilterType.EQUALS, descricaoModeloFilter));
		}

		/**
		 * Filtro do periódo lectivo
		 */
		if (((isRUCMode() || NetpaUserPreferences.getUserPreferences(context).isFuncionario()) && (NetpaUserPreferences.getUserPreferences(context).isDocente() || codeDocenteFilter != null)) && codePeriodoFilter != null && !"-1".equals(codePeriodoFilter)) {
			// Applies only when period is set and not "-1", in RUC mode or for staff users, and
			// only for teachers or when a teacher filter is chosen; INSTR looks for the period's
			// description followed by a comma in the PERIODOS list.
			response.addFilter(new Filter(FilterType.SQL, " INSTR( PERIODOS || ',', CALC.DEVOLVE_DS_PERIODO('" + codePeriodoFilter.replace("'", "''") + "') || ',') > 0"));
		}

		/**
		 * Filtro da disciplina
		 */
		if (codeDiscipFilter != null) {
			response.addFilter(new Filter("codeDiscip", FilterType.EQUALS, codeDiscipFilter.toString()));
		}

		if (codeCursoFilter != null) {
		}

		// Subclass filters come after the common ones and before the default sort.
		addCustomFilters(response);

		response.addDefaultSort(new Sort(SortMode.DESCENDING, "codeLectivo"));
		// Hook for subclasses; it does nothing here.
		handleRestActions(response);
		return response;
	}

	/**
	 * Unit combo; without a course it lists every unit, and with a course only the units in that
	 * course's plans.
	 */
	@OnAJAX("disciplinasFilter")
	public IJSONResponse getDisciplinasFilter() throws Exception {

		// "WHERE 1 = 1" lets every later clause be appended with a leading AND.
		String sql = "SELECT CD_DISCIP AS ID, CD_INSTITUIC AS CD_INSTITUIC, NVL(DS_DISCIP, DS_ABREVIATURA) || ' (' || CD_DISCIP"
				+ "   || ')' AS DS_DISCI FROM CSE.T_TBDISCIP WHERE 1 = 1 ";
		if (codeCursoFilter != null) {
			sql = " SELECT DISTINCT D.CD_DISCIP AS ID , CD_INSTITUIC AS CD_INSTITUIC , NVL(DS_DISCIP, DS_ABREVIATURA) || ' (' || D.CD_DISCIP   || ')' AS DS_DISCI  FROM PLANDISC PD , "
					+ "DISOPCAO O, TBDISCIP D\n" + " WHERE PD.CD_GRUPO = O.CD_GRUPO(+) AND CD_CURSO = " + codeCursoFilter;
			// When modules are shown, the unit matched is the option-group unit if present,
			// otherwise the plan unit.
			if (isMostrarModulos()) {
				sql += " AND NVL(O.CD_DISCIP,PD.CD_DISCIP) = D.CD_DISCIP"
						+ "\n";
			} else {
				// When modules are hidden, a plan row with structure 'M' matches its own unit
				// rather than the units of its option group.
				sql += " AND DECODE(PD.ESTRUTURA_DISCIP, 'M', PD.CD_DISCIP, NVL(O.CD_DISCIP,PD.CD_DISCIP)) = D.CD_DISCIP"
						+ "\n";
			}
		}

		// Same institution limit and -999 fallback as in getCursosFilter, written into the
		// statement itself.
		if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva() && !NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			String instituicoes = NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario();
			if (StringUtils.isBlank(instituicoes)) {
				instituicoes = "-999";
			}
			sql += " AND ( CD_INSTITUIC IS NULL OR CD_INSTITUIC IN (" + instituicoes + ")) \n";

		}

		// The institution and department clauses are added only when they hold a value other than
		// -1.
		if (codeInstituic != null && !"-1".equals(codeInstituic.toString())) {
			sql += " AND CD_INSTITUIC = " + codeInstituic;
		}

		if (codeDepartamentoFilter != null && !codeDepartamentoFilter.equals(-1L)) {
			sql += " AND CD_DEPART = " + codeDepartamentoFilter;
		}

		SQLDataSet ds = new SQLDataSet(siges.getSession(), sql, SQLDialect.ORACLE);

		JSONResponseDataSetComboBox<GenericBeanAttributes> response = new JSONResponseDataSetComboBox<GenericBeanAttributes>(context, (IDataSet) ds, "DS_DISCI");
		return response;
	}

	/**
	 * Combo of staff who are both active and teachers, shown by full name.
	 */
	@OnAJAX("docentesFilter")
	public IJSONResponse getDocentesFilter() throws Exception {
		JSONResponseDataSetComboBox<Funcionarios> response = new JSONResponseDataSetComboBox<Funcionarios>((IDataSet) siges.getCSP().getFuncionariosDataSet(),
				Funcionarios.FK().individuo().NAMECOMPLETO(), true);
		response.addFilter(new Filter("activo", FilterType.EQUALS, "S"));
		response.addFilter(new Filter("docente", FilterType.EQUALS, "S"));

		return response;
	}

	public List<Option<String>> getEstadosOptionsFilter() {
		List<Option<String>> result = new ArrayList<>();

		result.add(new Option<String>("TODOS", messages.get("todas")));
		result.add(new Option<String>("POR_CRIAR", messages.get("porCriar")));

		for (Map.Entry<Character, String> entry : getCustomEstados().entrySet()) {
			result.add(new Option<String>(entry.getKey().toString(), entry.getValue()));
		}

		return result;
	}

	protected FichaRules getFichaRules() throws Exception {
		if (fichaRules == null)
			fichaRules = FichaRules.getInstance(siges, "docentes");

		return fichaRules;
	}

	/**
	 * null here; subclasses may return a value, which getDisciplinas passes on in non-teacher
	 * mode.
	 */
	protected String getFiltroGraus() throws ConfigurationException {
		return null;
	}

	/**
	 * Returns the cached combo if present; otherwise loads the institutions, limited to the user's
	 * own when several are active and the user is not a teacher.
	 */
	@SuppressWarnings("unchecked")
	@OnAJAX("getInstituic")
	public IJSONResponse getInstituic() throws Exception {
		if (comboInstituicoesCache == null) {
			Query<TableInstituic> query = null;
			if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva() && !NetpaUserPreferences.getUserPreferences(context).isDocente()) {
				query = (Query<TableInstituic>) getSIGESRules().getInstituicoes(
						NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario()).getResult();
			} else {
				query = (Query<TableInstituic>) getSIGESRules().getInstituicoes().getResult();
			}
			comboInstituicoesCache = new JSONResponseComboBox("instituic", context);

			List<TableInstituic> instituicoes = query.asList();
			// Puts the "all institutions" entry with code -1 at the start of the list.
			instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));
			comboInstituicoesCache.setRecords(instituicoes,
					"codeInstituic",
					"descInstituic");
		}
		return comboInstituicoesCache;
	}

	public abstract String getLockStatus(String estado, Long codeLectivo, Long codeCurso,
			Long codePlano, Long codeRamo, Long codeDiscip, String docente) throws Exception;

	public abstract Boolean getMostrarFiltroOrigem() throws ConfigurationException;

	protected abstract Boolean getMostrarTodasExistentes() throws Exception;

	/**
	 * The three origin options, in order: all, file, filled in.
	 */
	public List<Option<String>> getOrigemOptionsFilter() {
		List<Option<String>> result = new ArrayList<>();

		result.add(new Option<String>(ORIGEM_TODAS, messages.get("origemTodas")));
		result.add(new Option<String>(ORIGEM_FICHEIRO, messages.get("origemFicheiro")));
		result.add(new Option<String>(ORIGEM_PREENCHIMENTO, messages.get("origemPreenchimento")));

		return result;
	}

	/**
	 * Combo of the periods that have a public entry for the selected year, sorted by period code.
	 */
	@OnAJAX("periodosLectivosFilter")
	public IJSONResponse getPeriodosLectivosFilter() throws Exception {
		JSONResponseDataSetComboBox<TablePeriodos> response = new JSONResponseDataSetComboBox<TablePeriodos>((IDataSet) siges.getSIGES().getTablePeriodosDataSet(), "descPeriodo");
		Query<TablePeriodos> query = siges.getSIGES().getTablePeriodosDataSet().query();

		query.equals(TablePeriodos.FK().tablePeriodolectivos().CODEPUBLICO(), "S");
		query.equals(TablePeriodos.FK().tablePeriodolectivos().tableLectivo().CODELECTIVO(), codeLectivoFilter);
		query.sortBy("codePeriodo");

		// The response uses this filtered and sorted query instead of the whole period data set
		// passed to its constructor.
		response.setQuery(query);

		return response;
	}


	protected SIGESRules getSIGESRules() throws Exception {
		if (sigesRules == null)
			sigesRules = SIGESRules.getInstance(siges);

		return sigesRules;
	}

	protected void handleRestActions(JSONResponseDataSetGrid<GenericBeanAttributes> response) {
	}

	/**
	 * A FUC subclass returns true; it chooses the configuration tables and the rules calls used
	 * throughout.
	 */
	public boolean isFUCMode() {
		return false;
	}
	protected abstract boolean isMostrarModulos();

	/**
	 * A RUC subclass returns true; getDisciplinas also uses it to decide on the period filter.
	 */
	public boolean isRUCMode() {
		return false;
	}

	/**
	 * Handles the upload form: it reports upload errors first, rejects anything that is not a PDF
	 * and only then calls customSubmit.
	 */
	@OnSubmit("documentUpload")
	public void onSumbit() throws Exception {
		ParameterErrorList errosUpload = parameterErrors
				.getErrorsForParameter("docEntry");
		// Only the first error is shown, as a warning.
		if (errosUpload != null && !errosUpload.getErrorList().isEmpty()) {
			context.addResultMessage(
					"warn",
					messages.get("uploadError"),
					((ParameterError) errosUpload.getErrorList().get(0))
							.getMessage(),
					true);

			// Clearing the list means later error handling in this request finds no errors for
			// docEntry.
			errosUpload.getErrorList().clear();
		} else if (docEntry != null) {
			// The comparison ignores case, so both "pdf" and "PDF" are accepted; any other type
			// gets the docEntryPDF error, and customSubmit does not run.
			if (!"pdf".equalsIgnoreCase(docEntry.getMimeType())) {
				context.addResultMessage("error", "", messages.get("docEntryPDF"), true);
			} else {
				customSubmit();
			}
		}
	}

	public abstract ServerProcessResult publicaValidas() throws Exception;

	protected abstract void removeLockersByUser() throws NetpaUserPreferencesException, Exception;

}
