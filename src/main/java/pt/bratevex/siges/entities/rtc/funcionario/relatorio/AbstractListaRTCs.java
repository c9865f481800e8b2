/*
 * Serves pages that list technical-scientific reports in a grid, along with the options for their
 * filter and institution combo boxes, over AJAX. The execute stage only releases locks held by the
 * current user, through a hook that subclasses implement. The grid request builds a dataset
 * response joined to the institution table and applies the institution and civil-year filters. It
 * then calls subclass hooks for calculated fields and extra filters, and finally
 * handleRestActions. Filter values come in as form-linked parameters, and the civil year is kept
 * in session scope.
 */
package pt.bratevex.siges.entities.rtc.funcionario.relatorio;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.UnsupportedDataSetFeature;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;

public abstract class AbstractListaRTCs extends AbstractManutencaoRTC {

	protected static final String	ORIGEM_FICHEIRO							= "FICHEIRO";
	protected static final String	ORIGEM_PREENCHIMENTO					= "PREENCHIMENTO";
	/**
	 * Default value of origemFilter and first entry of the origin filter options.
	 */
	private static final String		ORIGEM_TODAS							= "TODAS";

	/**
	 * Code given to the "all institutions" entry that is placed first in the institution combo;
	 * when codInstituic equals it, the grid adds no institution filter.
	 */
	protected static Long			MODELO_GERAL_ID							= -2L;

	protected static String			PARAM_CODE_DISCIP						= "codeDiscip";

	protected static String			PARAM_OPERACAO							= "operacao";

	/**
	 * Session scope keeps the chosen civil year across requests instead of resetting it each time.
	 */
	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected Long					anoCivilFilter;

	@Parameter
	protected Long					codeInstituic;

	@Parameter(linkToForm = "searchForm")
	protected Long					codInstituic;

	@Parameter(linkToForm = "filterForm")
	protected String					estadoFilter;

	@InjectMessages
	protected Map<String, String>	messages;

	@Parameter(linkToForm = "filterForm", defaultValue = ORIGEM_TODAS)
	protected String					origemFilter;

	@InjectParameterErrors
	protected ParameterErrors		parameterErrors;

	@Inject
	protected IRulesManager			rulesManager;
	private SIGESRules				sigesRules;


	protected abstract void addCustomCalcFields(JSONResponseDataSetGrid<RelatorioTecnicoCientifico> relatoriosGrid) throws Exception;


	protected abstract void addCustomFilters(JSONResponseDataSetGrid<RelatorioTecnicoCientifico> relatoriosGrid)
			throws UnsupportedDataSetFeature, DataSetException;


	@Execute
	public void execute() throws Exception {

		// Remove locks feitos pelo utilizador actual
		removeLockersByUser();

	}


	/**
	 * Estados dos relatórios
	 */
	public abstract Map<Character, String> getCustomEstados();


	/**
	 * Opções para o filtro do estados
	 */
	public List<Option<String>> getEstadosOptionsFilter() {

		List<Option<String>> result = new ArrayList<Option<String>>();

		result.add(new Option<String>("TODOS", messages.get("todas")));

		for (Map.Entry<Character, String> estado : getCustomEstados().entrySet()) {
			result.add(new Option<String>(estado.getKey().toString(), estado.getValue()));
		}

		return result;

	}

	/**
	 * Built on the first getInstituic call and returned unchanged afterwards, so this instance
	 * never rereads institutions or user preferences for the combo.
	 */
	private JSONResponseComboBox	comboInstituicoesCache	= null;


	@OnAJAX("getInstituic")
	public IJSONResponse getInstituic() throws Exception {

		if (comboInstituicoesCache == null) {
			Query<TableInstituic> query = null;
			// With multi-institution mode active and a user who is not a teacher, only the
			// employee's own institutions are listed; otherwise every institution is.
			if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva()
					&& !NetpaUserPreferences.getUserPreferences(context).isDocente()) {
				query =
						(Query<TableInstituic>) getSIGESRules().getInstituicoes(
								NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario()).getResult();
			} else {
				query = (Query<TableInstituic>) getSIGESRules().getInstituicoes().getResult();
			}

			comboInstituicoesCache = new JSONResponseComboBox("instituic", context);
			List<TableInstituic> instituicoes = query.asList();
			// Prepends the "all" entry with MODELO_GERAL_ID so that picking it turns off the
			// institution filter in the report grid.
			instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));

			comboInstituicoesCache.setRecords(instituicoes, "codeInstituic", "descInstituic");
		}

		return comboInstituicoesCache;
	}


	public abstract String getLockStatus(Long relatorioId, Long docenteId) throws Exception;


	/**
	 * Opções para o filtro da origem
	 */
	public List<Option<String>> getOrigemOptionsFilter() {

		List<Option<String>> result = new ArrayList<Option<String>>();

		result.add(new Option<String>(ORIGEM_TODAS, messages.get("origemTodas")));
		result.add(new Option<String>(ORIGEM_FICHEIRO, messages.get("origemFicheiro")));
		result.add(new Option<String>(ORIGEM_PREENCHIMENTO, messages.get("origemPreenchimento")));

		return result;

	}


	@OnAJAX("relatoriosTecnicoCientifico")
	public IJSONResponse getRelatoriosTecnicoCientifico() throws Exception {

		String[] fields =
				new String[] { "id", "anoCivil",
						RelatorioTecnicoCientifico.FK().tableInstituic().CODEINSTITUIC(),
						RelatorioTecnicoCientifico.FK().tableInstituic().DESCINSTITUIC() };
		JSONResponseDataSetGrid<RelatorioTecnicoCientifico> response =
				new JSONResponseDataSetGrid<RelatorioTecnicoCientifico>(siges.getRTC()
						.getRelatorioTecnicoCientificoDataSet(), fields);

		// A left outer join keeps reports that have no institution, leaving their institution
		// columns empty.
		response.addJoin(RelatorioTecnicoCientifico.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);

		// A null code or -2 means no restriction; for example, a code of 5 adds a filter of
		// CODEINSTITUIC equals "5".
		if (codInstituic != null && !MODELO_GERAL_ID.equals(codInstituic)) {

			response.addFilter(new Filter(RelatorioTecnicoCientifico.FK().tableInstituic().CODEINSTITUIC(),
					FilterType.EQUALS, codInstituic.toString()));
		}

		// Calculated fields are added before the year filter and the custom filters, so those
		// filters see the response already extended.
		addCustomCalcFields(response);

		// A year of -1 stands for "all years": its string form "-1" skips the filter, while 2023
		// would filter anoCivil equals "2023".
		if (anoCivilFilter != null && !"-1".equals(anoCivilFilter.toString())) {
			response.addFilter(new Filter("anoCivil", FilterType.EQUALS, anoCivilFilter
					.toString()));
		}

		addCustomFilters(response);

		// apply rest actions
		handleRestActions(response);

		return response;
	}


	/**
	 * Fetched lazily on first use and stored in the field, so later calls reuse the same rules
	 * instance.
	 */
	protected SIGESRules getSIGESRules() throws Exception {

		if (sigesRules == null) {
			sigesRules = SIGESRules.getInstance(siges);
		}

		return sigesRules;
	}


	/**
	 * Empty default, called last before the grid response is returned, so subclasses can adjust
	 * the response.
	 */
	protected void handleRestActions(JSONResponseDataSetGrid<RelatorioTecnicoCientifico> response) {

	}


	/**
	 * Called from execute each time the page's main stage runs.
	 */
	protected abstract void removeLockersByUser() throws NetpaUserPreferencesException, Exception;

}
