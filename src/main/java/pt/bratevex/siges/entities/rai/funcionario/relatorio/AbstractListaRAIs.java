/*
 * Base for staff stages that list institutional assessment reports (RelatorioAvaInst) in a
 * filterable grid. The execute step first calls the subclass's removeLockersByUser. The grid
 * endpoint builds a dataset response with id and anoCivil, lets the subclass add calculated
 * columns, applies the year filter and lets the subclass add its own filters. It finally calls the
 * handleRestActions hook. Subclasses also supply the states behind the state filter options and
 * the lock status of a report.
 */
package pt.bratevex.siges.entities.rai.funcionario.relatorio;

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
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.UnsupportedDataSetFeature;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;

public abstract class AbstractListaRAIs extends AbstractManutencaoRAI {

	/**
	 * Must be a compile-time constant, because it serves as the default value of origemFilter in
	 * the annotation below.
	 */
	private static final String	ORIGEM_TODAS	= "TODAS";

	protected static final String	ORIGEM_FICHEIRO			= "FICHEIRO";
	protected static final String	ORIGEM_PREENCHIMENTO	= "PREENCHIMENTO";
	protected static Long			MODELO_GERAL_ID			= -2l;
	protected static String			PARAM_CODE_DISCIP		= "codeDiscip";
	protected static String			PARAM_OPERACAO			= "operacao";

	/**
	 * Kept in session scope, so the chosen year carries over to later requests in the same
	 * session.
	 */
	@Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
	protected Long anoCivilFilter;

	@Parameter(linkToForm = "filterForm")
	protected String estadoFilter;

	@InjectMessages
	protected Map<String, String> messages;

	@Parameter(linkToForm = "filterForm", defaultValue = ORIGEM_TODAS)
	protected String origemFilter;

	@InjectParameterErrors
	protected ParameterErrors parameterErrors;

	@Inject
	protected IRulesManager rulesManager;

	private SIGESRules sigesRules;


	protected abstract void addCustomCalcFields(JSONResponseDataSetGrid<RelatorioAvaInst> response) throws Exception;

	protected abstract void addCustomFilters(JSONResponseDataSetGrid<RelatorioAvaInst> response)
			throws UnsupportedDataSetFeature, DataSetException;

	@Execute
	public void execute() throws Exception {
		removeLockersByUser();
	}

	public abstract Map<Character, String> getCustomEstados();

	public List<Option<String>> getEstadosOptionsFilter() {
		List<Option<String>> result = new ArrayList<Option<String>>();
		result.add(new Option<String>("TODOS", messages.get("todas")));

		for (Map.Entry<Character, String> entry : getCustomEstados().entrySet()) {
			result.add(new Option<String>(entry.getKey().toString(), entry.getValue()));
		}
		return result;
	}

	public abstract String getLockStatus(Long id) throws Exception;

	/**
	 * Values match the origin constants above; TODAS is also the default of origemFilter.
	 */
	public List<Option<String>> getOrigemOptionsFilter() {
		List<Option<String>> result = new ArrayList<Option<String>>();
		result.add(new Option<String>(ORIGEM_TODAS, messages.get("origemTodas")));
		result.add(new Option<String>(ORIGEM_FICHEIRO, messages.get("origemFicheiro")));
		result.add(new Option<String>(ORIGEM_PREENCHIMENTO, messages.get("origemPreenchimento")));
		return result;
	}


	/**
	 * A null year or -1 means all years; any other year adds an equality filter on anoCivil.
	 * Calculated fields are added before any filter, and handleRestActions runs last, on the fully
	 * filtered response.
	 */
	@OnAJAX("relatoriosAvaliacaoInstitucionalx")
	public IJSONResponse getRelatoriosAvaliacaoInstitucional() throws Exception {
		String[] fields = { "id", "anoCivil" };
		JSONResponseDataSetGrid<RelatorioAvaInst> response = new JSONResponseDataSetGrid<RelatorioAvaInst>(
				siges.getRAI().getRelatorioAvaInstDataSet(), fields
		);

		addCustomCalcFields(response);

		if (anoCivilFilter != null && !"-1".equals(anoCivilFilter.toString())) {
			response.addFilter(new Filter("anoCivil", FilterType.EQUALS, anoCivilFilter.toString()));
		}

		addCustomFilters(response);


		handleRestActions(response);

		return response;
	}

	/**
	 * Created on first use and reused for later calls on this instance.
	 */
	protected SIGESRules getSIGESRules() throws Exception {
		if (this.sigesRules == null) {
			this.sigesRules = SIGESRules.getInstance(siges);
		}

		return this.sigesRules;
	}

	/**
	 * Does nothing here; a subclass may override it to act on REST requests sent to the grid
	 * endpoint.
	 */
	protected void handleRestActions(JSONResponseDataSetGrid<RelatorioAvaInst> response) {
	}

	protected abstract void removeLockersByUser() throws NetpaUserPreferencesException, Exception;


}
