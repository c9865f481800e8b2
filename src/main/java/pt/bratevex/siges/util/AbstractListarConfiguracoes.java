/*
 * Serves the AJAX calls of a configuration-listing grid stage, leaving the entity type, data set,
 * deletion and REST handling to subclasses. getConfiguracoes builds a JSONResponseDataSetGrid from
 * the subclass data set. It adds the institution join, the search-form filters and the calculated
 * columns, writes an edited template URL through to its report template on PUT, and then hands the
 * response to handleRestActions. getAnosLectivos and getInstituic feed the search combos; the
 * institution combo carries the MODELO_GERAL_ID entry, which getConfiguracoes turns into a filter
 * for configurations without an institution. deleteAJAX passes the grid's delete id to
 * eliminarConfiguracao and turns any failure into a message, while SIGESRules and both combos are
 * built lazily and kept on the instance.
 */
package pt.bratevex.siges.util;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.entities.crud.AbstractCRUDDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.Decode;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.siges.entities.fuc.funcionario.configuracao.calcfields.DescInstituicaoCalcField;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.util.calcfields.OperacoesModeloCalcField;
import pt.bratevex.siges.util.calcfields.ReportTemplateDataCalc;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractListarConfiguracoes<T extends AbstractBeanRelationsAttributes> extends
		AbstractCRUDDataSetGrid<T> {

	/**
	 * -1 stands for the all-institutions entry: getInstituic puts a TableInstituic with this code
	 * first in the combo, and when codeInstituicSearch parses to it, getConfiguracoes filters on a
	 * null institution code instead of testing equality.
	 */
	protected static Long	   MODELO_GERAL_ID	  = -1L;
	protected static String	 MODELO_GERAL_TEXT	= "Geral";

	/**
	 * When set, getConfiguracoes keeps only rows whose school year code equals this value; null
	 * leaves the year unfiltered.
	 */
	@Parameter(linkToForm = "searchForm")
	protected String	anoLectivoSearch;
	@Parameter(constraints = "required")
	protected String	codeInstituicaoCriar;
	@Parameter(constraints = "required")
	protected String	descricaoCriar;
	@Parameter(constraints = "required")
	protected String	descricaoImportar;
	@Parameter(constraints = "required", linkToForm = "detailConfiguracao")
	protected String	descricao;
	@Parameter(constraints = "required", linkToForm = "importConfDialog")
	protected String	codeInstituicImportar;

	@Parameter
	protected Long		codeInstituicNovo;

	/**
	 * Parsed with Long.valueOf in getConfiguracoes, so a non-numeric value throws
	 * NumberFormatException there; "-1" selects configurations without an institution.
	 */
	@Parameter(linkToForm = "searchForm")
	protected String	codeInstituicSearch;

	@Parameter(constraints = "required")
	protected String	codeLectivoCriar;

	@Parameter(constraints = "required", linkToForm = "importConfDialog")
	protected String	codeLectivoImportar;

	@Parameter
	protected String	codeLectivoNovo;

	@Parameter
	protected Long		configuracaoId;

	@Parameter
	protected Long		configuracaoIdOrigem;

	protected String	currentUser;

	/**
	 * Set by deleteAJAX when removal fails and read back through the getter; it holds HTML, since
	 * the exception text is appended after a br tag.
	 */
	protected String	errorMessage;

	protected String	errorMessageTitle;

	@Parameter(constraints = "required", linkToForm = "importConfDialog")
	protected DocumentRepositoryEntry	importacaoJSON;

	@InjectMessages
	protected Map<String, String>		messages;

	@Parameter
	protected String					operacao;

	@InjectParameterErrors
	protected ParameterErrors			parameterErrors;

	@Parameter(constraints = "required")
	protected String					permiteUpload;

	@Parameter(constraints = "required")
	protected String					permiteUploadDocumentos;

	@Parameter(constraints = "required")
	protected String					permiteUploadDocumentosCriar;

	@Parameter(constraints = "required")
	protected String					permiteUploadCriar;

	@Parameter
	protected String					result;

	@Inject
	protected IRulesManager				rulesManager;
	
	@InjectSIGES
	protected ISIGESInstance			siges;
	
	@Parameter(constraints = "required")
	protected String					tableInstituic_codeInstituic;

	@Parameter(constraints = "required", linkToForm = "detailConfiguracao")
	protected String					tableLectivo_codeLectivo;
	
	/**
	 * Each combo is built on the first call of getAnosLectivos or getInstituic and the same object
	 * is returned afterwards, so this instance does not reload years or institutions once a combo
	 * is filled.
	 */
	private JSONResponseComboBox comboAnoLectivoCache = null;
	private JSONResponseComboBox comboInstituicoesCache = null;
	
	/**
	 * Filled lazily by getSIGESRules; read it through that method, as the field stays null until
	 * the first call.
	 */
	private SIGESRules sigesRules;
	
	@OnAJAX("delete")
	public String deleteAJAX() {
		String ret = "";
		try {
			eliminarConfiguracao(Long.parseLong(idToDelete));
		} catch (Exception e) {
			e.printStackTrace();
			ret = HibernateUtil.getMessage(e, this.context.getLanguage()).getMessage();
			setErrorMessageTitle(messages.get("erroRemoverConfiguracaoTitle"));
			setErrorMessage(messages.get("erroRemoverConfiguracaoMessage") + "<br />" + e.getMessage());
		}
		return ret;
	}

	/**
	 * Receives the id parsed by deleteAJAX; any exception it throws is caught there and reported
	 * instead of propagated.
	 */
	protected abstract void eliminarConfiguracao(Long id) throws Exception;

	@OnAJAX("getAnosLectivos")
	public IJSONResponse getAnosLectivos() throws Exception {
		// SIGESRules is consulted only on the first call; its map of sorted school years becomes
		// the combo records.
		if (comboAnoLectivoCache == null) {
			this.comboAnoLectivoCache = new JSONResponseComboBox("anoLectivo", this.context);
			this.comboAnoLectivoCache.setRecords((Map) this.getSIGESRules().getAnosLectivosSorted().getResult());
		}
		return comboAnoLectivoCache;
	}

	@OnAJAX("getConfiguracoes")
	public IJSONResponse getConfiguracoes() throws Exception {
		
		// Columns sent to the grid. The institution join added next is a left outer join, so rows
		// with no institution are kept and show empty institution columns.
		String[] fields = { "id", ConfiguracaoRuc.FK().tableLectivo().CODELECTIVO(),
				ConfiguracaoRuc.FK().tableInstituic().DESCINSTITUIC(), ConfiguracaoRuc.FK().tableInstituic().CODEINSTITUIC(),
				"permiteUpload", "permiteUploadDocumentos",
				"dateLimiteEditar", "dateLimiteValidar",
				"dateLimitePublicar", "reportTemplateId",
				"descricao", "escolherAnexarFuc"	};
		
		JSONResponseDataSetGrid<T> response = new JSONResponseDataSetGrid<T>(getDataSet(), fields);
		
		response.addJoin(ConfiguracaoRuc.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);

		if (anoLectivoSearch != null)
			response.addFilter(new Filter(ConfiguracaoRuc.FK().tableLectivo().CODELECTIVO(), FilterType.EQUALS,
					anoLectivoSearch));
		
		if (codeInstituicSearch != null) {
			// Example: codeInstituicSearch "-1" equals MODELO_GERAL_ID and gives an IS_NULL filter
			// on the institution code, while "3" gives the code EQUALS "3".
			if (Long.valueOf(codeInstituicSearch).equals(MODELO_GERAL_ID))
				response.addFilter(new Filter(ConfiguracaoRuc.FK().tableInstituic().CODEINSTITUIC(), FilterType.IS_NULL));
			else
				response.addFilter(new Filter(ConfiguracaoRuc.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS,
						codeInstituicSearch));
		}
		
		response.addCalculatedField("operacoes", new OperacoesModeloCalcField(messages));

		response.addCalculatedField("instituicCalc", new DescInstituicaoCalcField(siges, messages));
		
		// Decode maps permiteUpload "S" to the localized "sim" text and "N" to "-"; the column is
		// added only when the subclass allows external uploads.
		if(getPermiteCarregarExternas())
			response.addCalculatedField("permiteUploadCalc", new Decode("permiteUpload", "S," + messages.get("sim") + ",N,-"));
		// Resolves each row's reportTemplateId to its template URL; the name tempateUrl must match
		// the key looked for in the PUT body below.
		response.addCalculatedField("tempateUrl", new ReportTemplateDataCalc());
		
		// The default order lists rows by school year code, highest first.
		response.addDefaultSort(new Sort(SortMode.DESCENDING, ConfiguracaoRuc.FK().tableLectivo().CODELECTIVO()));

		// An edited template URL is stored on the linked report template
		if (context.getRequest().getRestAction() == RESTAction.PUT) {
			// The body is read here, before handleRestActions runs, so the template URL is written
			// before the subclass applies the rest of the PUT.
			Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
			if (results.containsKey("tempateUrl")) {
				// The row is found by the id in the body; a missing row, a blank reportTemplateId
				// or an unknown template each leave the edit unapplied without any error.
				T configuracao = getDataSet().get(results.get("id"));
				String reportTemplateId = configuracao != null
						? ((IBeanAttributes) configuracao).getAttributeAsString("reportTemplateId")
						: null;
				if (StringUtils.isNotBlank(reportTemplateId)) {
					IReportManagerService dbService = (IReportManagerService) DIFIoCRegistry.getRegistry()
							.getImplementation(IReportManagerService.class);
					ReportTemplate instance = (ReportTemplate) dbService.getReportTemplateDataSet()
							.get(reportTemplateId);
					if (instance != null) {
						instance.setAttribute("templateUrl", results.get("tempateUrl"));
						dbService.getReportTemplateDataSet().update(instance);
					}
				}
			}
		}

		// The subclass performs the actual REST operation, and its return value is what the grid
		// receives.
		return handleRestActions(response);
	}

	public abstract IDataSet<T> getDataSet();


	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessageTitle() {
		return errorMessageTitle;
	}

	public void setErrorMessageTitle(String errorMessageTitle) {
		this.errorMessageTitle = errorMessageTitle;
	}

	@OnAJAX("getInstituic")
	public IJSONResponse getInstituic() throws Exception {
		
		if (comboInstituicoesCache == null) {
			Query<TableInstituic> query = null;
	
			// With multiple institutions active, only the institutions in the user's preferences
			// are offered; otherwise every institution the rules return is offered.
			if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva())
				query = (Query) this.getSIGESRules().getInstituicoes(
						NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario()).getResult();
			else
				query = (Query) this.getSIGESRules().getInstituicoes().getResult();
			
			comboInstituicoesCache = new JSONResponseComboBox("instituic", this.context);
			List<TableInstituic> instituicoes = query.asList();
			// Inserted at index 0 so the all-institutions entry heads the combo; its code -1 is
			// what getConfiguracoes maps to the IS_NULL filter.
			instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));
			comboInstituicoesCache.setRecords(instituicoes, "codeInstituic", "descInstituic");
		}
		return comboInstituicoesCache;
	}

	/**
	 * Decides on each grid request whether the permiteUploadCalc column is added.
	 */
	public abstract Boolean getPermiteCarregarExternas() throws ConfigurationException;

	protected SIGESRules getSIGESRules() throws Exception {
		if (sigesRules == null)
			sigesRules = (SIGESRules) rulesManager.getRuleGroupInstance(SIGESRules.class, siges);

		return sigesRules;
	}

	/**
	 * Builds a new list on each call with keys S and N and localized labels, the same S/N values
	 * that the Decode in getConfiguracoes reads.
	 */
	public List<Option<String>> getSimNao() {
		List<Option<String>> values = new ArrayList<Option<String>>();

		values.add(new Option("S", messages.get("sim")));
		values.add(new Option("N", messages.get("nao")));

		return values;
	}

	public abstract String getTemplateURL() throws ConfigurationException;

	/**
	 * Receives the response after all joins, filters, calculated fields and any template URL
	 * update have been applied.
	 */
	protected abstract JSONResponseDataSetGrid<T> handleRestActions(JSONResponseDataSetGrid<T> response)
			throws NumberFormatException, Exception;

	@Init
	public void init() {
		// Error keys are the lower-cased parameter names. Removing them lets these required
		// creation and edit parameters be absent without failing validation, while errors for
		// descricao, descricaoImportar and the import dialog parameters remain.
		parameterErrors.getAllParameterErrors().remove("tablelectivo_codelectivo");
		parameterErrors.getAllParameterErrors().remove("tableinstituic_codeinstituic");
		parameterErrors.getAllParameterErrors().remove("permiteupload");
		parameterErrors.getAllParameterErrors().remove("codeinstituicaocriar");
		parameterErrors.getAllParameterErrors().remove("descricaocriar");
		parameterErrors.getAllParameterErrors().remove("codelectivocriar");
		parameterErrors.getAllParameterErrors().remove("permiteuploadcriar");
		parameterErrors.getAllParameterErrors().remove("permiteuploaddocumentoscriar");
		parameterErrors.getAllParameterErrors().remove("permiteuploaddocumentos");
	}
}
