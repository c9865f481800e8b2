/*
 * Base for stages that list pedagogical activity reports in an AJAX grid and offer the filter
 * choices around that grid. Each stage execution first clears this user's lock rows through the
 * subclass's removeLockersByUser. The grid request reads the report dataset with a left outer join
 * to the institution table. It then adds, in order, an institution filter, the subclass's
 * calculated fields, a civil-year filter, the subclass's filters and finally handleRestActions.
 * The institution combo and the rules helper are built on first use and kept on the instance.
 */
package pt.bratevex.siges.entities.rap.funcionario.relatorio;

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
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;

public abstract class AbstractListaRAPs extends AbstractManutencaoRAP {
	
	protected final static String ORIGEM_FICHEIRO = "FICHEIRO";
	protected final static String ORIGEM_PREENCHIMENTO = "PREENCHIMENTO";
	private final static String ORIGEM_TODAS = "TODAS";
	/**
	 * Id of the extra "all institutions" combo entry; when it comes back as codInstituic, the grid
	 * applies no institution filter.
	 */
	protected static Long MODELO_GERAL_ID = -2L;
	protected static String PARAM_CODE_DISCIP = "codeDiscip";
	protected static String PARAM_OPERACAO = "operacao";
	
	@Parameter(linkToForm="filterForm", scope=ParameterScope.SESSION)
	protected Long anoCivilFilter;
	@Parameter
	protected Long codeInstituic;
	@Parameter(linkToForm="searchForm")
	protected Long codInstituic;
	@Parameter(linkToForm="filterForm")
	protected String estadoFilter;
	@InjectMessages
	protected Map<String, String> messages;
	/**
	 * Defaults to the same value as the first entry of getOrigemOptionsFilter, so the origin
	 * filter starts at "all".
	 */
	@Parameter(linkToForm="filterForm", defaultValue=ORIGEM_TODAS)
	protected String origemFilter;
	@InjectParameterErrors
	protected ParameterErrors parameterErrors;
	
	@Inject
	protected IRulesManager rulesManager;
	/**
	 * Filled by the first getInstituic call and returned unchanged by later calls on the same
	 * instance.
	 */
	private JSONResponseComboBox comboInstituicoesCache=null;
	private SIGESRules sigesRules;	

	/**
	 * Runs on every stage execution, so any row this user had locked is released before the list
	 * is shown again.
	 */
	@Execute
	public void execute() throws Exception {
		//Remover as linhas de lock deste user
		removeLockersByUser();		
	}
	
	protected abstract void addCustomCalcFields(JSONResponseDataSetGrid<RelatorioAtividPedagogica> response) throws Exception;
	
	protected abstract void addCustomFilters(JSONResponseDataSetGrid<RelatorioAtividPedagogica> response) throws UnsupportedDataSetFeature, DataSetException;
	
	public abstract Map<Character, String> getCustomEstados();
	
	public List<Option<String>> getEstadosOptionsFilter() {
		List<Option<String>> result = new ArrayList<Option<String>>();
		result.add(new Option<String>("TODOS", messages.get("todas")));
		for(Map.Entry<Character, String> entry : getCustomEstados().entrySet()) {
			result.add(new Option<String>(entry.getKey().toString(), entry.getValue()));
		}
		return result;
	}
	
	@OnAJAX("getInstituic")
	public IJSONResponse getInstituic() throws Exception {
		// The query runs only when no combo is cached, so later changes in preferences or
		// institutions are not picked up by this instance.
		if (comboInstituicoesCache==null){
			Query<TableInstituic> query = null;
		
			// With multi-institution mode active, a non-teaching user sees only the institutions
			// in their own preferences; teachers, or single-institution setups, get every
			// institution.
			if(NetpaConfiguration.getInstance().getMultiInstituicaoActiva() && !NetpaUserPreferences.getUserPreferences(context).isDocente()){
				query = (Query<TableInstituic>)getSIGESRules().
						getInstituicoes(NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario()).getResult();
	
			}else{
				query = (Query<TableInstituic>)getSIGESRules().getInstituicoes().getResult();
			}
			
			comboInstituicoesCache = new JSONResponseComboBox("instituic", context);
			List<TableInstituic> instituicoes = query.asList();
			// Inserted at index 0 so the "all" entry, with id MODELO_GERAL_ID, heads the combo.
			instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));
			// Option values come from codeInstituic and labels from descInstituic.
			comboInstituicoesCache.setRecords(instituicoes, "codeInstituic".toString(),
					"descInstituic".toString());
		}
		return comboInstituicoesCache;
	}
	
	public abstract String getLockStatus(Long idFuc, Long idUser) throws Exception;

	public List<Option<String>> getOrigemOptionsFilter() {
		List<Option<String>> result = new ArrayList<Option<String>>();
		result.add(new Option<String>(ORIGEM_TODAS, this.messages.get("origemTodas")));
		result.add(new Option<String>(ORIGEM_FICHEIRO, this.messages.get("origemFicheiro")));
		result.add(new Option<String>(ORIGEM_PREENCHIMENTO, this.messages.get("origemPreenchimento")));
		return result;
	}
	
	@OnAJAX("relatoriosAtividadePedagofica")
	public IJSONResponse getRelatoriosAtividadePedagogica() throws Exception {
		//Serialized fields
		String[] FIELDS = {
			"id", 
			"anoCivil",
			RelatorioAtividPedagogica.FK().tableInstituic().CODEINSTITUIC(), 
			RelatorioAtividPedagogica.FK().tableInstituic().DESCINSTITUIC()
		};
		// The grid serializes only the columns in FIELDS, including the institution code and
		// description that the join below provides.
		JSONResponseDataSetGrid<RelatorioAtividPedagogica> response = 
				new JSONResponseDataSetGrid<>(siges.getRAP().getRelatorioAtividPedagogicaDataSet(), FIELDS);
		// A left outer join keeps reports that have no institution; their institution columns come
		// back empty.
		response.addJoin(RelatorioAtividPedagogica.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
		// A null or -2 code leaves every institution visible; a code of 5, for example, adds an
		// equality filter on "5".
		if (codInstituic!=null && !MODELO_GERAL_ID.equals(codInstituic))
			response.addFilter(new Filter(RelatorioAtividPedagogica.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS, codInstituic.toString()));
		// Runs after the join and the institution filter but before the year and custom filters,
		// so subclasses can rely on the join being present.
		this.addCustomCalcFields(response);
		// A year of -1 acts as "all years" and adds no filter; any other value filters anoCivil by
		// equality with its string form.
		if (anoCivilFilter!=null && !"-1".equals(anoCivilFilter.toString()))
			response.addFilter(new Filter("anoCivil", FilterType.EQUALS, anoCivilFilter.toString()));
		this.addCustomFilters(response);
		//Check for rest actions
		handleRestActions(response);
		return response;
	}
	/**
	 * Obtained from the SIGES instance on first call and then reused for this instance.
	 */
	protected SIGESRules getSIGESRules() throws Exception {
		if (sigesRules == null){
			sigesRules = SIGESRules.getInstance(siges);
		}
		return sigesRules;
	}

	/**
	 * No-op by default; subclasses can override it to act on the fully filtered grid before it is
	 * returned.
	 */
	protected void handleRestActions(JSONResponseDataSetGrid<RelatorioAtividPedagogica> response) {};
	
	protected abstract void removeLockersByUser() throws NetpaUserPreferencesException, Exception;
	
}
