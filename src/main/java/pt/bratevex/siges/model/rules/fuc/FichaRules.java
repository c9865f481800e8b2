/*
 * Answers the permission and state questions about FUCs that FUCFlow's condition rules and the
 * applications ask. It also provides lookups of a FUC by id or by its keys, the legacy in-memory
 * area lists and the preview PDF. Most checks combine isEstado, which tests the FUC's estado
 * against a set of states, with hasAccao. hasAccao fetches the user's action ids for the FUC's
 * year, unit, course and period from GestaoAcessosRules and looks for one AccoesRUC id; any
 * exception there is printed and read as false. getFUC and getFUCMaisRecente share addKeyFilters,
 * which matches a missing optional key against a null column, the same rule FUCFlow.createFUC
 * follows when filling a FUC. The GestaoAcessosRules and ConfiguracaoRules instances are cached
 * per instance, while fazerUnionFUCs is static and shared by all instances.
 */
package pt.bratevex.siges.model.rules.fuc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.reporting.engine.ReportGenerationConfig;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.reporting.engine.types.ReportOutputFormat;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleEvaluation;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.IFUCService;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.fuc.AreasFuc;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.fuc.TableAreasFuc;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.rules.csd.AcessosAplicationId;
import pt.bratevex.siges.model.rules.csd.GestaoAcessosRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerData;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerPool;
import pt.bratevex.siges.model.rules.ruc.AccoesRUC;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.inspection.Named;

/**
 * Rule group of the FUC (curricular unit sheet): permission and state checks, lookups, the legacy
 * area lists and the preview PDF. The permission checks ask the access management for the user's
 * actions in the FUC's context (application FUC; the action ids are the same as RUC's, see
 * AccoesRUC). Each boolean check answers false on any failure, including a null FUC.
 * <p>
 * FUCFlow's condition rules name these rules as "netpa.FUC.ficha.&lt;rule name&gt;".
 */
@RuleGroup(name = "ficha", parentGroup = "NETPA.FUC")
public abstract class FichaRules extends AbstractRuleGroup {

	/**
	 * Computed once (see getMostrarTodasFUCsExistentes).
	 */
	private static Boolean fazerUnionFUCs = null;

	/**
	 * Resolved once from the IoC registry when the class loads; getInstance depends on it.
	 */
	private static IRulesManager ruleManager = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

	@ContextParameter
	ISIGESDirectory sigesDirectory;

	/**
	 * The user group the rules are used for ("docentes").
	 */
	@ContextParameter
	String group;

	/**
	 * Filled on first use by getConfiguracaoRules.
	 */
	private ConfiguracaoRules configuracaoRules;

	/**
	 * Filled on first use by getGestaoAcessosRules, then reused by every access check of this
	 * instance.
	 */
	private GestaoAcessosRules gestaoAcessosRules;

	/**
	 * The instance comes from the rules manager, with the directory as "sigesdirectory" and the
	 * group as "group".
	 */
	public static FichaRules getInstance(ISIGESDirectory siges, String group) throws MissingContextException, RuleGroupException {
		// FUCFlow.getInstance uses the same keys, so both the flow and this group see one
		// directory and group.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		parameters.put("group", group);
		return (FichaRules) ruleManager.getRuleGroupInstance(FichaRules.class, parameters);
	}

	// ------------------------------------------------------------------------------------------ helpers

	private IFUCService getFucService() {
		return sigesDirectory.getFUC();
	}

	/**
	 * Lazy: the first call gets an instance for the directory, and later calls reuse it.
	 */
	protected GestaoAcessosRules getGestaoAcessosRules() throws Exception {
		if (gestaoAcessosRules == null) {
			gestaoAcessosRules = GestaoAcessosRules.getInstance(sigesDirectory);
		}
		return gestaoAcessosRules;
	}

	protected ConfiguracaoRules getConfiguracaoRules() throws Exception {
		if (configuracaoRules == null) {
			configuracaoRules = ConfiguracaoRules.getInstance(sigesDirectory, group);
		}
		return configuracaoRules;
	}

	private static Long getCodeCurso(Fuc fuc) {
		// The branch's course takes precedence over the course relation; the result is null when
		// the FUC has neither.
		if (fuc.getRamos() != null) {
			return fuc.getRamos().getId().getCodeCurso();
		}
		return fuc.getCursos() != null ? fuc.getCursos().getCodeCurso() : null;
	}

	private static String getCodePeriodo(Fuc fuc) {
		return fuc.getTablePeriodos() != null ? fuc.getTablePeriodos().getCodePeriodo() : null;
	}

	/**
	 * The user's actions in the context of the given keys.
	 */
	private List<String> getAccoes(IFuncionarioUser funcionarioUser, String codeLectivo, Long codeDiscip, Long codeCurso, String codePeriodo)
			throws Exception {
		// Asks access management for the action ids under application FUC, using the configured
		// mode for combining functions across several profiles. Configuration failures propagate
		// as exceptions.
		return getGestaoAcessosRules().getAccoes(codeLectivo, codeDiscip, funcionarioUser, AcessosAplicationId.FUC.getId(), codeCurso,
				codePeriodo, FUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());
	}

	/**
	 * The user's actions in the context of the FUC.
	 */
	private List<String> getAccoes(IFuncionarioUser funcionarioUser, Fuc fuc) throws Exception {
		// The FUC must have a year and a unit, since their codes are read without null checks.
		return getAccoes(funcionarioUser, fuc.getTableLectivo().getCodeLectivo(), fuc.getTableDiscip().getCodeDiscip(), getCodeCurso(fuc),
				getCodePeriodo(fuc));
	}

	private boolean hasAccao(IFuncionarioUser funcionarioUser, Fuc fuc, AccoesRUC accao) {
		boolean result = false;
		try {
			// A null FUC answers false without a lookup. An exception from the lookup is printed
			// and also answers false.
			result = fuc != null && getAccoes(funcionarioUser, fuc).contains(accao.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null FUC, or a call with no states, answers false. State ids are compared with equals
	 * against the FUC's estado.
	 */
	private static boolean isEstado(Fuc fuc, EstadoFUC... estados) {
		if (fuc == null) {
			return false;
		}
		for (EstadoFUC estado : estados) {
			if (estado.getId().equals(fuc.getEstado())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the profile grants of the action in application FUC for the employee, with no year,
	 * unit or course context.
	 */
	private Boolean funcionarioPodeAccao(IFuncionarioUser funcionarioUser, AccoesRUC accao) throws DataSetException, Exception {
		// Without an employee code the answer is false. Unlike getAccoes, the count ignores year,
		// unit, course and period, so it answers whether any of the employee's profiles grants the
		// action in application FUC at all.
		if (funcionarioUser == null || funcionarioUser.getCodeFuncionario() == null) {
			return false;
		}
		Query<AccoesPerfis> query = sigesDirectory.getWEBCSD().getAccoesPerfisDataSet().query();
		query.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);
		query.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(), funcionarioUser.getCodeFuncionario().toString());
		query.equals(AccoesPerfis.FK().accoes().APLICACAO(), AcessosAplicationId.FUC.getId());
		query.equals(AccoesPerfis.FK().accoes().ACCAO(), accao.getId());
		return query.count() > 0;
	}

	/**
	 * A detached copy of an area (the legacy editor keeps its list in the user's session).
	 */
	private static AreasFuc copyArea(AreasFuc source, Long id, Fuc fuc) {
		// Every field is copied except id and fuc, which come from the arguments. getAreasFUCTemp
		// passes a null FUC to keep the copy detached, while modificarFUC passes the loaded FUC
		// with either the stored id (update) or null (insert).
		AreasFuc area = new AreasFuc();
		area.setId(id);
		area.setFuc(fuc);
		area.setNomeArea(source.getNomeArea());
		area.setContentId(source.getContentId());
		area.setOrdem(source.getOrdem());
		area.setTipo(source.getTipo());
		area.setCategoria(source.getCategoria());
		area.setTituloVisivel(source.getTituloVisivel());
		area.setCostumizavel(source.getCostumizavel());
		area.setObrigatorio(source.getObrigatorio());
		area.setPublico(source.getPublico());
		area.setNumberMaxCaracteres(source.getNumberMaxCaracteres());
		area.setGerador(source.getGerador());
		area.setIdiomasDic(source.getIdiomasDic());
		return area;
	}

	// ------------------------------------------------------------------------------------------ lookups

	@RuleExecution(name = "getFUC", description = "Obtém uma FUC por ID")
	public Fuc getFUC(@Named("fucId") Long fucId) throws Exception {
		// A null id answers null. canEditarFUC and canModificarFUCUploadExterno then answer false
		// for it.
		if (fucId == null) {
			return null;
		}
		return getFucService().getFucDataSet().get(fucId.toString());
	}

	/**
	 * Exact match on unit and year; a missing optional key matches only FUCs without it (no
	 * period, no institution, no course, no branch). The model is matched only when given.
	 */
	@RuleExecution(name = "getFUC", description = "Obtém uma FUC")
	public Fuc getFUC(@Named("codeDiscip") Long codeDiscip, @Named("codeInstituic") Long codeInstituic, @Named("codeLectivo") String codeLectivo,
			@Named("modeloId") Long modeloId, @Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo,
			@Named("codePeriodo") String codePeriodo) throws Exception {
		// The year must match exactly, and the other keys are matched by addKeyFilters. Rows are
		// sorted by id ascending and only the first is taken, so if several FUCs share the keys
		// the one with the lowest id is answered.
		Query<Fuc> query = getFucService().getFucDataSet().query();
		query.equals(Fuc.FK().tableLectivo().CODELECTIVO(), codeLectivo);
		addKeyFilters(query, codeDiscip, codeInstituic, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);
		query.sortBy("id", SortMode.ASCENDING);
		List<Fuc> result = query.filterResults(0, 1).asList();
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * The most recent published FUC of the same keys up to the given school year.
	 */
	@RuleExecution(name = "getFUCMaisRecente", description = "Obtém a FUC publicada mais recente até ao ano lectivo indicado")
	public Fuc getFUCMaisRecente(@Named("codeDiscip") Long codeDiscip, @Named("codeInstituic") Long codeInstituic,
			@Named("codeLectivo") String codeLectivo, @Named("modeloId") Long modeloId, @Named("codeCurso") Long codeCurso,
			@Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo, @Named("codePeriodo") String codePeriodo) throws Exception {
		// The year is matched with "less or equal" on the year code, so a published FUC of the
		// given year itself qualifies. FUCFlow.getFUCAnterior uses a strictly lower year instead.
		// The highest year code wins.
		Query<Fuc> query = getFucService().getFucDataSet().query();
		query.lesserOrEqualsThan(Fuc.FK().tableLectivo().CODELECTIVO(), codeLectivo);
		query.equals("estado", EstadoFUC.PUBLICADA.getId().toString());
		addKeyFilters(query, codeDiscip, codeInstituic, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);
		query.sortBy(Fuc.FK().tableLectivo().CODELECTIVO(), SortMode.DESCENDING);
		List<Fuc> result = query.filterResults(0, 1).asList();
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Adds the key filters shared by both getFUC overloads, so both look up FUCs by the same
	 * rules.
	 */
	private static void addKeyFilters(Query<Fuc> query, Long codeDiscip, Long codeInstituic, Long modeloId, Long codeCurso, Long codePlano,
			Long codeRamo, String codePeriodo) {
		// The unit is mandatory; a null codeDiscip fails on toString before the query runs.
		query.equals(Fuc.FK().tableDiscip().CODEDISCIP(), codeDiscip.toString());

		// Without a model id, FUCs of any model match the other keys.
		if (modeloId != null) {
			query.equals(Fuc.FK().configuracao().ID(), modeloId.toString());
		}
		if (codePeriodo != null) {
			query.equals(Fuc.FK().tablePeriodos().CODEPERIODO(), codePeriodo);
		} else {
			// The left outer join keeps FUCs with no period, which the isNull filter then selects.
			// The same pattern is repeated for institution, course and branch.
			query.addJoin(Fuc.FK().tablePeriodos(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(Fuc.FK().tablePeriodos().CODEPERIODO());
		}
		if (codeInstituic != null) {
			query.equals(Fuc.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
		} else {
			query.addJoin(Fuc.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(Fuc.FK().tableInstituic().CODEINSTITUIC());
		}
		if (codeCurso != null) {
			query.equals(Fuc.FK().cursos().CODECURSO(), codeCurso.toString());
		} else {
			query.addJoin(Fuc.FK().cursos(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(Fuc.FK().cursos().CODECURSO());
		}
		// The branch applies only when course, plan and branch are all given.
		if (codeCurso != null && codePlano != null && codeRamo != null) {
			query.equals(Fuc.FK().ramos().id().CODECURSO(), codeCurso.toString());
			query.equals(Fuc.FK().ramos().id().CODEPLANO(), codePlano.toString());
			query.equals(Fuc.FK().ramos().id().CODERAMO(), codeRamo.toString());
		} else {
			// When the branch is not fully given, only FUCs with no branch match. For example,
			// course 12 with plan null matches FUCs of course 12 that have no branch.
			query.addJoin(Fuc.FK().ramos(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(Fuc.FK().ramos().id().CODERAMO());
		}
	}

	/**
	 * The stored (legacy) areas of a FUC, in order.
	 */
	@RuleExecution(name = "getAreasFUC", description = "Obtém as áreas de uma FUC")
	public List<AreasFuc> getAreasFUC(@Named("fucId") Long fucId) throws Exception {
		// A null fucId fails on toString. Areas come ordered by their ordem value.
		Query<AreasFuc> query = getFucService().getAreasFucDataSet().query();
		query.equals(AreasFuc.FK().fuc().ID(), fucId.toString());
		query.sortBy("ordem", SortMode.ASCENDING);
		return query.asList();
	}

	/**
	 * An in-memory copy of the areas of a FUC for the legacy area editor. A FUC without stored
	 * areas gets the areas of its model (see getAreasFUCTempFromConfiguracao).
	 */
	@RuleExecution(name = "getAreasFUCTemp", description = "Obtém uma cópia em memória das áreas de uma FUC")
	public IDataSet<AreasFuc> getAreasFUCTemp(@Named("fucId") Long fucId) throws Exception {
		// Copies keep the stored ids, which modificarFUC uses later to tell updates from inserts.
		// The copies have a null FUC.
		Fuc fuc = getFUC(fucId);
		List<AreasFuc> areas = new ArrayList<AreasFuc>();

		for (AreasFuc area : getAreasFUC(fucId)) {
			areas.add(copyArea(area, area.getId(), null));
		}
		// The model's template areas are used only when the FUC has no stored areas and has a
		// model. A missing FUC, or one without a model, yields an empty list.
		if (areas.isEmpty() && fuc != null && fuc.getConfiguracao() != null) {
			return getAreasFUCTempFromConfiguracao(fuc.getConfiguracao().getId());
		}

		return new ListDataSet<AreasFuc>(AreasFuc.class, areas);
	}

	/**
	 * An in-memory list of areas built from the template areas of a FUC model. The areas are not
	 * stored yet, so they get temporary negative ids (-1, -2, ...).
	 */
	@RuleExecution(name = "getAreasFUCTempFromConfiguracao", description = "Obtém as áreas de um modelo de FUC")
	public IDataSet<AreasFuc> getAreasFUCTempFromConfiguracao(@Named("configuracaoId") Long configuracaoId) throws Exception {
		List<AreasFuc> areas = new ArrayList<AreasFuc>();

		Query<TableAreasFuc> query = getFucService().getTableAreasFucDataSet().query();
		query.equals(TableAreasFuc.FK().configuracao().ID(), configuracaoId.toString());
		query.sortBy("ordem", SortMode.ASCENDING);

		// The pre-decrement gives -1 to the first template area, -2 to the second, and so on.
		// Negative ids never match a stored id in modificarFUC, so these areas are inserted.
		long tempId = 0;
		for (TableAreasFuc template : query.asList()) {
			AreasFuc area = new AreasFuc();
			area.setId(--tempId);
			area.setNomeArea(template.getNomeArea());
			area.setContentId(template.getContentId());
			area.setOrdem(template.getOrdem());
			area.setTipo(template.getTipo());
			area.setCategoria(template.getCategoria());
			area.setTituloVisivel(template.getTituloVisivel());
			area.setCostumizavel(template.getCostumizavel());
			area.setObrigatorio(template.getObrigatorio());
			area.setPublico(template.getPublico());
			area.setNumberMaxCaracteres(template.getNumberMaxCaracteres());
			area.setGerador(template.getGerador());
			area.setIdiomasDic(template.getIdiomasDic());
			areas.add(area);
		}

		return new ListDataSet<AreasFuc>(AreasFuc.class, areas);
	}

	/**
	 * Stores the given area list as the FUC's areas: areas with the id of a stored area of this FUC
	 * update it, the others are inserted, and stored areas missing from the list are deleted. The FUC
	 * is marked as changed by the user.
	 */
	@RuleExecution(name = "modificarFUC", description = "Grava as áreas de uma FUC")
	public void modificarFUC(@Named("user") IDIFUser user, @Named("fucId") Long fucId, @Named("areas") IDataSet<AreasFuc> areas) throws Exception {
		// Joins an active transaction, or begins and finishes its own. On failure only its own
		// transaction is rolled back, and the exception is rethrown.
		Session session = getFucService().getFucDataSet().getSession();
		boolean wasActive = session.getTransaction() != null && session.getTransaction().isActive();
		if (!wasActive) {
			session.beginTransaction();
		}

		try {
			Fuc fuc = getFUC(fucId);
			if (fuc == null) {
				throw new Exception("FUC " + fucId + " inexistente");
			}

			// Maps the FUC's stored areas by id. Whatever remains in the map after the loop is
			// deleted.
			Map<Long, AreasFuc> stored = new HashMap<Long, AreasFuc>();
			for (AreasFuc area : getAreasFUC(fucId)) {
				stored.put(area.getId(), area);
			}

			for (AreasFuc area : areas.query().<AreasFuc> asList()) {
				// Example: stored ids {5, 6, 7} and a list with ids {5, -1}. Area 5 is updated,
				// the -1 area is inserted with a new id, and 6 and 7 are deleted. An id stored for
				// another FUC is not in the map, so it is inserted as a new area.
				if (area.getId() != null && stored.containsKey(area.getId())) {
					getFucService().getAreasFucDataSet().update(copyArea(area, area.getId(), fuc));
					stored.remove(area.getId());
				} else {
					getFucService().getAreasFucDataSet().insert(copyArea(area, null, fuc));
				}
			}
			for (Long removedId : stored.keySet()) {
				getFucService().getAreasFucDataSet().delete(removedId.toString());
			}

			// alteracoes "S" marks content changed since the last state change. The FUCFlow state
			// actions reset it to "N". The editor is set only when a user is given.
			fuc.setAlteracoes("S");
			if (user != null) {
				fuc.setDocenteEdicao(user.getID());
			}
			getFucService().getFucDataSet().update(fuc);

			if (!wasActive) {
				session.getTransaction().commit();
			}
		} catch (Exception e) {
			if (!wasActive && session.getTransaction() != null && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			throw e;
		}
	}

	/**
	 * Preview PDF of the FUC's report, with private content and, when asked, the watermark.
	 */
	public ByteArrayOutputStream gerarModeloFUC(Fuc fuc, Boolean mostrarMarcaAguaPreVisualizacao, IStageInstance stageInstance) throws Exception {
		// Always includes private content with no size limit. The watermark is added only when the
		// flag is Boolean.TRUE, so null means no watermark. The FUC must have a report instance.
		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(true);
		if (Boolean.TRUE.equals(mostrarMarcaAguaPreVisualizacao)) {
			config.setWatermakerText(FUCConfiguration.getInstance().getTextoMarcaAgua());
		}
		config.setSizeLimitForPrivateContent(null);
		return ReportTemplateManager.getInstance().generate(fuc.getReportInstanceId(), config, stageInstance);
	}

	/**
	 * When FUCs are not created per curricular unit, always true; otherwise true only if some FUC has
	 * a course. Computed once, unless the count fails.
	 */
	public Boolean getMostrarTodasFUCsExistentes() throws ConfigurationException {
		// The cached value is static, so it is computed once for all instances. A null setting
		// counts as creation per unit. If the count fails, the method answers false without
		// caching, and the next call tries again.
		if (fazerUnionFUCs == null) {
			String criarPor = FUCConfiguration.getInstance().getCriarFUCsPor();
			if (criarPor != null && !criarPor.equalsIgnoreCase(FUCConfiguration.TiposCriacaoFUC.UC.name())) {
				fazerUnionFUCs = true;
			} else {
				try {
					Query<Fuc> query = getFucService().getFucDataSet().query();
					query.isNotNull(Fuc.FK().cursos().CODECURSO());
					fazerUnionFUCs = query.count() > 0;
				} catch (DataSetException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return fazerUnionFUCs;
	}

	// ------------------------------------------------------------------------------------------ rules

	@RuleEvaluation(name = "canAtualizarConteudoDinamicoObj", description = "Verifica se é possivel atualizar os conteudos de uma FUC publicada.")
	public boolean canAtualizarConteudoDinamicoObj(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// Updating the dynamic content requires a published FUC and the
		// ATUALIZAR_CONTEUDO_DINAMICO action.
		return isEstado(fuc, EstadoFUC.PUBLICADA) && hasAccao(funcionarioUser, fuc, AccoesRUC.ATUALIZAR_CONTEUDO_DINAMICO);
	}

	@RuleEvaluation(name = "canCriarFUC", description = "Verifica se é possivel criar uma FUC.")
	public boolean canCriarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeLectivo") String codeLectivo,
			@Named("codeDiscip") Long codeDiscip, @Named("codeCurso") Long codeCurso, @Named("codePeriodo") String codePeriodo) {
		boolean result = false;
		try {
			// No FUC exists yet, so the keys go straight to getAccoes. Institution, model, plan
			// and branch play no part in this check.
			result = getAccoes(funcionarioUser, codeLectivo, codeDiscip, codeCurso, codePeriodo).contains(AccoesRUC.CRIAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Needs the setting permiteCarregarFUCExternas, a model that allows upload ("S") and the
	 * UPLOAD_FICHEIRO_EXTERNO action.
	 */
	@RuleEvaluation(name = "canCriarFUCUploadExterno", description = "Verifica se para uma FUC é possivel o carregamento de um ficheiro externo.")
	public boolean canCriarFUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeLectivo") String codeLectivo,
			@Named("modeloId") Long modeloId, @Named("codeDiscip") Long codeDiscip, @Named("codeInstituic") Long codeInstituic,
			@Named("codeCurso") Long codeCurso, @Named("codePeriodo") String codePeriodo) {
		boolean result = false;
		try {
			// Three checks in order, each made only if the previous ones passed: the global
			// setting, a model that exists and allows upload, and the user's action. A null
			// modeloId answers false.
			result = Boolean.TRUE.equals(FUCConfiguration.getInstance().getPermiteCarregarFUCExternas());
			if (result) {
				Configuracao configuracao = modeloId == null ? null : getFucService().getConfiguracaoDataSet().get(modeloId.toString());
				result = configuracao != null && "S".equals(configuracao.getPermiteUpload());
			}
			if (result) {
				result = getAccoes(funcionarioUser, codeLectivo, codeDiscip, codeCurso, codePeriodo).contains(AccoesRUC.UPLOAD_FICHEIRO_EXTERNO.getId());
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	@RuleEvaluation(name = "canEditarFUC", description = "Verifica se é possivel editar uma FUC.")
	public Boolean canEditarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fucId") Long fucId) {
		boolean result = false;
		try {
			// Resolves the id and applies canGravarAreaFUC. An unknown or null id gives a null FUC
			// and therefore false.
			result = canGravarAreaFUC(funcionarioUser, getFUC(fucId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The lecturer may change the areas of the FUC model when the setting docentePodeAlterarModelo
	 * is "true".
	 */
	public Boolean canEditarModelo() {
		try {
			// Compared case-insensitively, so "TRUE" also allows it. A configuration failure
			// answers false.
			return "true".equalsIgnoreCase(FUCConfiguration.getInstance().getDocentePodeAlterarModelo());
		} catch (ConfigurationException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks in order: state EDICAO, mandatory areas filled, FINALIZAR action. When mandatory areas
	 * are empty, the result and the exception message are their titles ("T1,T2").
	 */
	@RuleExecution(name = "canFinalizarObj", description = "Verifica se uma FUC pode ser finalizada e colocada no estado 'Em Validação'.")
	public RuleResult<String> canFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// The result starts as success, and each later step runs only while it is still
		// successful. A non-EDICAO FUC fails with STATUS_INVALIDO. A report-based FUC then has its
		// empty mandatory areas collected. FINALIZAR is checked only when none are empty, and a
		// missing action fails with no exception.
		RuleResult<String> result = new RuleResult<String>(true);
		String mandatoryAreas = "";
		try {
			result.setSuccess(isEstado(fuc, EstadoFUC.EDICAO));
			if (!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}
			if (result.isSuccess() && fuc.getReportInstanceId() != null) {
				List<ReportInstanceArea> areasNotFilled = ReportTemplateManager.getInstance().isMandatoryAreasFilled(fuc.getReportInstanceId());
				for (ReportInstanceArea area : areasNotFilled) {
					// Each title is followed by a comma; the trailing comma is removed below.
					mandatoryAreas += area.getTitle() + ",";
				}
			}
			if (result.isSuccess() && "".equals(mandatoryAreas)) {
				result.setSuccess(getAccoes(funcionarioUser, fuc).contains(AccoesRUC.FINALIZAR.getId()));
			}
		} catch (Exception e) {
			result.setException(e);
			result.setSuccess(false);
		}

		// Runs even after a caught exception and overrides it. For example, empty areas A and B
		// build "A,B," which becomes "A,B", and that is both the result and the exception message.
		if (!"".equals(mandatoryAreas)) {
			mandatoryAreas = mandatoryAreas.substring(0, mandatoryAreas.length() - 1);
			result.setSuccess(false);
			result.setResult(mandatoryAreas);
			result.setException(new Exception(mandatoryAreas));
		}

		return result;
	}

	@RuleEvaluation(name = "canGravarAreaFUC", description = "Verifica se é possivel gravar as áreas de uma FUC.")
	public boolean canGravarAreaFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// Areas may be saved while the FUC is in EDICAO or FINALIZADA, by users with GRAVAR_AREA.
		return isEstado(fuc, EstadoFUC.EDICAO, EstadoFUC.FINALIZADA) && hasAccao(funcionarioUser, fuc, AccoesRUC.GRAVAR_AREA);
	}

	/**
	 * The planned classes are an area of the FUC: same rule as canGravarAreaFUC.
	 */
	@RuleEvaluation(name = "canGravarAulaPlaneadaFUC", description = "Verifica se é possivel gravar as aulas planeadas de uma FUC.")
	public boolean canGravarAulaPlaneadaFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		return canGravarAreaFUC(funcionarioUser, fuc);
	}

	/**
	 * Only the employee who holds the lock may release it; with no lock for these keys the answer is
	 * false.
	 */
	@RuleEvaluation(name = "canInvalidarLockFuc", description = "Verifica se o docente que esta a invalidar o lock da fuc é o mesmo que o fez.")
	public boolean canInvalidarLockFuc(@Named("codeLectivo") String codeLectivo, @Named("codeInstituic") Long codeInstituic,
			@Named("codeDiscip") Long codeDiscip, @Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano,
			@Named("codeRamo") Long codeRamo, @Named("codePeriodo") String codePeriodo, @Named("codeDocente") Long codeDocente) {
		// No lock for these keys, or a lock without an employee code, answers false. Otherwise the
		// Long codes are compared with equals.
		FUCLockerData lockerData = FUCLockerPool.getLockerData(codeLectivo, codeInstituic, codeDiscip, codeCurso, codePlano, codeRamo, codePeriodo);
		return lockerData != null && lockerData.getCodeFuncionario() != null && lockerData.getCodeFuncionario().equals(codeDocente);
	}

	/**
	 * Allowed while finalised or valid, for users with VALIDAR, FINALIZAR or PUBLICAR.
	 */
	@RuleEvaluation(name = "canInvalidarFUCObj", description = "Verifica se é possivel invalidar uma FUC.")
	public boolean canInvalidarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		boolean result = false;
		try {
			// Any one of the three actions is enough, and only while the FUC is FINALIZADA or
			// VALIDA.
			if (isEstado(fuc, EstadoFUC.FINALIZADA, EstadoFUC.VALIDA)) {
				List<String> accoes = getAccoes(funcionarioUser, fuc);
				result = accoes.contains(AccoesRUC.VALIDAR.getId()) || accoes.contains(AccoesRUC.FINALIZAR.getId())
						|| accoes.contains(AccoesRUC.PUBLICAR.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@RuleEvaluation(name = "canModificarFUCUploadExterno", description = "Verifica se para uma FUC é possivel substituir o ficheiro externo.")
	public boolean canModificarFUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fucId") Long fucId) {
		boolean result = false;
		try {
			// Resolves the id and delegates to the FUC form, so a missing FUC answers false.
			result = canModificarFUCUploadExterno(funcionarioUser, getFUC(fucId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Needs the setting permiteCarregarFUCExternas, a FUC created from an upload ("S") and the
	 * UPLOAD_FICHEIRO_EXTERNO action.
	 */
	@RuleEvaluation(name = "canModificarFUCUploadExternoObj", description = "Verifica se para uma FUC é possivel substituir o ficheiro externo.")
	public boolean canModificarFUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		boolean result = false;
		try {
			// Short-circuits in order: the setting, a non-null FUC, the FUC's upload flag "S",
			// then the action. Only a configuration failure is caught here, because hasAccao
			// handles its own exceptions.
			result = Boolean.TRUE.equals(FUCConfiguration.getInstance().getPermiteCarregarFUCExternas()) && fuc != null
					&& "S".equals(fuc.getPermiteUpload()) && hasAccao(funcionarioUser, fuc, AccoesRUC.UPLOAD_FICHEIRO_EXTERNO);
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Publishing needs the valid state and the PUBLICAR action (else STATUS_INVALIDO).
	 */
	@RuleExecution(name = "canPublicarObj", description = "Verifica se uma FUC pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// Starts as failure. A wrong state or a missing PUBLICAR action both give STATUS_INVALIDO;
		// canFinalizar, by contrast, reports a missing action without an exception.
		RuleResult<String> result = new RuleResult<String>(false);
		try {
			result.setSuccess(isEstado(fuc, EstadoFUC.VALIDA) && haveAccaoPublicar(funcionarioUser, fuc));
			if (!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}
		} catch (Exception e) {
			result.setSuccess(false);
			result.setException(e);
		}
		return result;
	}

	@RuleEvaluation(name = "canRemoverFUCObj", description = "Verifica se é possivel remover uma FUC.")
	public boolean canRemoverFUCObj(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// ELIMNAR is checked in any state; a null FUC answers false.
		return hasAccao(funcionarioUser, fuc, AccoesRUC.ELIMNAR);
	}

	/**
	 * Removing the publication needs the published state and the PUBLICAR action.
	 */
	@RuleEvaluation(name = "canRemoverPublicacaoFUCObj", description = "Verifica se é possivel remover a publicação de uma FUC.")
	public boolean canRemoverPublicacaoFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// The published state and the PUBLICAR action are required; FUCFlow.removerPublicacaoFUC
		// then picks the state to return to.
		return isEstado(fuc, EstadoFUC.PUBLICADA) && hasAccao(funcionarioUser, fuc, AccoesRUC.PUBLICAR);
	}

	@RuleEvaluation(name = "canUploadDocumentosFUC", description = "Verifica se pode fazer upload de documentos.")
	public boolean canUploadDocumentosFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// The upload-documents flag is copied from the model when the FUC is created.
		return fuc != null && "S".equals(fuc.getPermiteUploadDocumentos()) && hasAccao(funcionarioUser, fuc, AccoesRUC.UPLOAD_DOCUMENTOS);
	}

	/**
	 * Validating needs the finalised state and the VALIDAR action.
	 */
	@RuleEvaluation(name = "canValidarFUCObj", description = "Verifica se é possivel validar uma FUC.")
	public boolean canValidarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// The finalised state and the VALIDAR action are required.
		return isEstado(fuc, EstadoFUC.FINALIZADA) && hasAccao(funcionarioUser, fuc, AccoesRUC.VALIDAR);
	}

	/**
	 * Visible with two or more actions, one action other than CONSULTAR, or only CONSULTAR on a
	 * published FUC.
	 */
	@RuleEvaluation(name = "canVisualizarFUCObj", description = "Verifica se é possivel visualizar uma FUC.")
	public boolean canVisualizarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		boolean result = false;
		try {
			if (fuc != null) {
				List<String> accoes = getAccoes(funcionarioUser, fuc);
				// With [CONSULTAR] only, the FUC is visible when it is PUBLICADA and hidden in
				// other states. A single action other than CONSULTAR, or any two actions, make it
				// visible. No actions at all answer false.
				result = accoes.size() > 1 || (accoes.size() == 1 && !accoes.contains(AccoesRUC.CONSULTAR.getId()))
						|| (accoes.size() == 1 && isEstado(fuc, EstadoFUC.PUBLICADA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@RuleEvaluation(name = "haveAccaoFinalizar", description = "Verifica se o utilizador tem permissões para finalizar uma FUC.")
	public boolean haveAccaoFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		// These three checks carry no state condition. FUCFlow uses them to choose chained steps
		// and target states.
		return hasAccao(funcionarioUser, fuc, AccoesRUC.FINALIZAR);
	}

	@RuleEvaluation(name = "haveAccaoPublicar", description = "Verifica se o utilizador tem permissões para publicar uma FUC.")
	public boolean haveAccaoPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		return hasAccao(funcionarioUser, fuc, AccoesRUC.PUBLICAR);
	}

	@RuleEvaluation(name = "haveAccaoValidar", description = "Verifica se o utilizador tem permissões para validar uma FUC.")
	public boolean haveAccaoValidar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {
		return hasAccao(funcionarioUser, fuc, AccoesRUC.VALIDAR);
	}

	public Boolean funcionarioPodeAtualizar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		// Like the other funcionarioPode checks, this asks whether some profile of the employee
		// grants the action at all, without the context of a particular FUC.
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.ATUALIZAR_CONTEUDO_DINAMICO);
	}

	public Boolean funcionarioPodeCriar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.CRIAR);
	}

	public Boolean funcionarioPodeFinalizar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.FINALIZAR);
	}

	public Boolean funcionarioPodePublicar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.PUBLICAR);
	}

	public Boolean funcionarioPodeValidar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.VALIDAR);
	}
}
