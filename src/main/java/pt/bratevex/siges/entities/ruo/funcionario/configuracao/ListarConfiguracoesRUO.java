/*
 * Runs the CRUD grid stage over ConfiguracaoRuo records. getConfiguracoes lists them with optional
 * description and institution filters, then passes the grid to handleRestActions, which performs
 * deletes and inserts or copies through ConfiguracaoRUORules. An institution combo is built once
 * per stage instance and starts with a "general" entry whose id is MODELO_GERAL_ID; every path
 * that receives an institution code maps that id to "no institution". Single configurations can be
 * exported as a JSON document and imported from an uploaded JSON file. Both rule helpers are
 * created lazily and kept in fields.
 */
package pt.bratevex.siges.entities.ruo.funcionario.configuracao;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.entities.crud.AbstractCRUDDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.Checked2;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.siges.entities.fuc.funcionario.configuracao.calcfields.DescInstituicaoCalcField;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.ruo.rules.ConfiguracaoRUORules;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.util.Operacao;
import pt.bratevex.siges.util.calcfields.OperacoesModeloCalcField;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(
		name = "Listar Configurações Relatório Unidade Orgânica",
		service = "configurarmodeloruoservice"
)
@View(target = "ruo/funcionario/configuracao/listarconfiguracoes.jsp")
@Callback
public class ListarConfiguracoesRUO extends AbstractCRUDDataSetGrid<ConfiguracaoRuo> {

	/**
	 * Sentinel id of the general model. The search filter turns it into an IS_NULL test on the
	 * institution code, the combo adds it as the first entry, and PUT, POST and import map it to
	 * an empty code or a null institution.
	 */
	protected static Long		MODELO_GERAL_ID	= -1L;

	/**
	 * Text that PUT also accepts in place of MODELO_GERAL_ID when the institution code comes back
	 * as a label.
	 */
	protected static String		MODELO_GERAL_TEXT	= "Geral";

	@Parameter(constraints = "required")
	protected String			codeInstituicaoCriar;

	@Parameter(constraints = "required", linkToForm = "importConfDialog")
	protected String			codeInstituicImportar;

	@Parameter
	protected Long				codeInstituicNovo;

	@Parameter(linkToForm = "searchForm")
	protected String			codeInstituicSearch;

	@Parameter
	protected Long				configuracaoId;

	@Parameter
	protected Long				configuracaoIdOrigem;

	protected String			currentUser;

	@Parameter(constraints = "required")
	protected String			descricaoCriar;

	@Parameter
	protected String			descricaoImportar;

	@Parameter(linkToForm = "searchForm")
	protected String			descricaoSearch;

	/**
	 * errorMessage and errorMessageTitle are filled only by deleteAJAX when a delete fails, and
	 * are read back through their getters.
	 */
	protected String			errorMessage;

	protected String			errorMessageTitle;

	@Parameter(constraints = "required", linkToForm = "importConfDialog")
	protected DocumentRepositoryEntry	importacaoJSON;

	@InjectMessages
	protected Map<String, String>			messages;

	@Parameter
	protected String			operacao;

	@InjectParameterErrors
	protected ParameterErrors	parameterErrors;

	@Parameter(constraints = "required")
	protected String			permiteUpload;

	@Parameter(constraints = "required")
	protected String			permiteUploadCriar;

	@Parameter
	protected String			result;

	@Inject
	protected IRulesManager		rulesManager;

	@InjectSIGES
	protected ISIGESInstance	siges;

	@Parameter(constraints = "required")
	protected String			tableInstituic_codeInstituic;

	/**
	 * Built on the first getInstituic call and reused for later calls on the same instance.
	 */
	private JSONResponseComboBox comboInstituicoesCache		= null;

	private ConfiguracaoRUORules configuracaoRules;

	private SIGESRules			sigesRules;

	/**
	 * Returns an empty string on success. On failure it returns the database-derived message and
	 * also sets the title and body messages. A null or non-numeric idToDelete makes parseLong
	 * throw, and that lands in the same catch.
	 */
	@OnAJAX("delete")
	public String deleteAJAX() {
		String ret = "";
		try {

			eliminarConfiguracao(Long.parseLong(idToDelete));
		} catch (Exception e) {
			e.printStackTrace();

			ret = HibernateUtil.getMessage(e, context.getLanguage()).getMessage();
			this.setErrorMessageTitle(messages.get("erroRemoverConfiguracaoTitle"));
			// The body is the configured message, a line break, then the same database-derived
			// text that is returned.
			this.setErrorMessage(messages.get("erroRemoverConfiguracaoMessage") + "<br />" + HibernateUtil.getMessage(e, context.getLanguage()).getMessage());
		}
		return ret;
	}

	protected void eliminarConfiguracao(Long id) throws Exception {
		getConfiguracaoRules().eliminarConfiguracao(id);
	}

	/**
	 * Builds the file name from the id and the configured client. For example, configuracaoId 12
	 * gives a name that starts exportacaoModeloRUO12- and ends with the client name and .json. The
	 * rule result is cast straight to JSONObject.
	 */
	@OnDocument("export")
	protected IDocumentResponse exportModelo() throws Exception {


		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("exportacaoModeloRUO" + configuracaoId + "-" + DIFGeneralConfigurationParameters.getInstance().getClient() + ".json", "json");

		JSONObject jsonObject = (JSONObject) getConfiguracaoRules().exportarConfiguracao(configuracaoId).getResult();

		// The JSON text is turned into bytes with the platform default charset.
		ByteArrayInputStream input = new ByteArrayInputStream(jsonObject.toString().getBytes());

		response.setData(input);

		return response;

	}

	/**
	 * Lazy getter, created from the injected SIGES instance on the first call.
	 */
	protected ConfiguracaoRUORules getConfiguracaoRules() throws Exception {

		if (this.configuracaoRules == null) {
			this.configuracaoRules = ConfiguracaoRUORules.getInstance(siges);
		}
		return this.configuracaoRules;
	}

	@OnAJAX("getConfiguracoes")
	public IJSONResponse getConfiguracoes() throws Exception {

		// Columns sent to the grid, including the institution description and code reached through
		// the foreign-key path.
		String[] fields = { "id".toString(), "descricao", "ativo",
				ConfiguracaoRuo.FK().tableInstituic().DESCINSTITUIC(), ConfiguracaoRuo.FK().tableInstituic().CODEINSTITUIC(),
				"dateLimiteEditar", "dateLimiteValidar", "dateLimitePublicar" };

		JSONResponseDataSetGrid<ConfiguracaoRuo> response = new JSONResponseDataSetGrid<ConfiguracaoRuo>(getDataSet(), fields);
		
		// The join name comes from the class simple name with its first letter lowered, so
		// TableInstituic becomes tableInstituic. The left outer join keeps configurations that
		// have no institution.
		response.addJoin(StringUtils.toLowerFirstChar(TableInstituic.class.getSimpleName()), JoinType.LEFT_OUTER_JOIN);
		
		if (descricaoSearch != null) {
			response.addFilter(new Filter("descricao", FilterType.LIKE, descricaoSearch));
		}
		if(codeInstituicSearch != null){			
			// Long.valueOf throws on a non-numeric search code. A search of -1 lists only
			// configurations without an institution; any other number must match exactly.
			if(Long.valueOf(codeInstituicSearch).equals(MODELO_GERAL_ID)){
				response.addFilter(new Filter(ConfiguracaoRuo.FK().tableInstituic().CODEINSTITUIC(), FilterType.IS_NULL));
			}else{
				response.addFilter(new Filter(ConfiguracaoRuo.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS, codeInstituicSearch));
			}
		}
		
		// Computed columns: the operation links, the institution description resolved through
		// SIGES, and a checkbox that is ticked when ativo equals S.
		response.addCalculatedField("operacoes", new OperacoesModeloCalcField(messages));
		response.addCalculatedField("instituicCalc", new DescInstituicaoCalcField(siges, messages));
		response.addCalculatedField("ativoCalc", new Checked2("ativo", "S"));
		
		
		return handleRestActions(response);
	}

	public IDataSet<ConfiguracaoRuo> getDataSet() {
		return (IDataSet<ConfiguracaoRuo>) siges.getRUO().getConfiguracaoRuoDataSet();
	}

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

	/**
	 * When multi-institution mode is active, the list is limited to the institutions in the user's
	 * preferences; otherwise every institution is listed. The general entry is then inserted at
	 * index 0. The result is cached, so later changes to preferences or data are not seen on this
	 * instance.
	 */
	@OnAJAX("getInstituic")
	public IJSONResponse getInstituic() throws Exception {

		if (comboInstituicoesCache == null) {
			Query<TableInstituic> query = null;
			if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva()) {
				query = (Query<TableInstituic>) getSIGESRules()
						.getInstituicoes(NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario()).getResult();

			}
			else {
				query = (Query<TableInstituic>) getSIGESRules().getInstituicoes().getResult();
			}

			comboInstituicoesCache = new JSONResponseComboBox("instituic", context);
			List<TableInstituic> instituicoes = query.asList();
			instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));
			comboInstituicoesCache.setRecords(instituicoes, "codeInstituic".toString(), "descInstituic".toString());
		}

		return comboInstituicoesCache;
	}

	/**
	 * Obtained once from the rules manager, with the SIGES instance as its constructor argument.
	 */
	protected SIGESRules getSIGESRules() throws Exception {

		if (sigesRules == null) {
			sigesRules = (SIGESRules) rulesManager.getRuleGroupInstance(SIGESRules.class, new Object[] { siges });
		}

		return sigesRules;
	}

	/**
	 * Same S/N pair as in the notification settings, but labelled from the sim and nao message
	 * keys.
	 */
	public List<Option<String>> getSimNao() {
		List<Option<String>> values = new ArrayList<Option<String>>();
		values.add(new Option<String>("S", messages.get("sim")));

		values.add(new Option<String>("N", messages.get("nao")));

		return values;
	}

	/**
	 * PUT only rewrites the incoming institution code and clears the ConfiguracaoRUORules cache.
	 * DELETE and POST are performed here through the rules. POST always creates a new entity, then
	 * inserts or copies it according to operacao.
	 */
	protected JSONResponseDataSetGrid<ConfiguracaoRuo> handleRestActions(JSONResponseDataSetGrid<ConfiguracaoRuo> response) throws NumberFormatException,
	Exception {
		response.setHandleRESTActions(false, true, true, false, null);

		if (context.getRequest().getRestAction() == RESTAction.PUT) {
			Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
			
			// On PUT the general-model text or MODELO_GERAL_ID arrives in place of a code. It is
			// replaced with an empty string.
			if(MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic")) || MODELO_GERAL_TEXT.toString().equals(results.get("tableInstituic.codeInstituic"))){
				// For example, a PUT with tableInstituic.codeInstituic set to -1 or to Geral
				// leaves with an empty code, meaning no institution.
				results.put("tableInstituic.codeInstituic", "");
			}

			ConfiguracaoRUORules.invalidateCache();
		} else if (context.getRequest().getRestAction() == RESTAction.DELETE) {
			// The id comes from the request parameter. A missing parameter yields null, so
			// Long.valueOf throws and the exception leaves this method.
			getConfiguracaoRules().eliminarConfiguracao(Long.valueOf(StringUtils.toStringOrNull(context.getRequest().getParameter("id"))));
		} else if (context.getRequest().getRestAction() == RESTAction.POST) {
			RESTfullResponse restFullResponse = null;

			try
			{
				Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);


				if(results.containsKey("import")){

				}
				
				
				ConfiguracaoRuo configuracao = new ConfiguracaoRuo();
				
				// On POST only the numeric sentinel is recognised here, and the new entity keeps
				// no institution. Any other code is looked up in the institution dataset.
				if(MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic"))){
					results.put("tableInstituic.codeInstituic", "");
				}else{
					configuracao.setTableInstituic((TableInstituic) siges.getSIGES().getTableInstituicDataSet().get(
							results.get(ConfiguracaoRuo.FK().tableInstituic().CODEINSTITUIC())));
				}
				
				

				configuracao.setDescricao(results.get("descricao"));
				configuracao.setAtivo(results.get("ativo"));
				// New configurations always start with document upload set to N. The three
				// deadlines are parsed from the strings sent by the client.
				configuracao.setAttributeFromString("permiteUploadDocumentos", "N");		
				configuracao.setAttributeFromString("dateLimitePublicar", results.get("dateLimitePublicar"));
				configuracao.setAttributeFromString("dateLimiteValidar", results.get("dateLimiteValidar"));
				configuracao.setAttributeFromString("dateLimiteEditar", results.get("dateLimiteEditar"));
				RuleResult<ConfiguracaoRuo> resultado = null;
				// operacao must equal an Operacao enum name. For any other value, resultado stays
				// null and no action response is built.
				if(Operacao.INSERIR.name().equals(operacao)){
					resultado = this.getConfiguracaoRules().inserirConfiguracao(configuracao);
				}
				else if(Operacao.COPIAR.name().equals(operacao)){
					resultado = this.getConfiguracaoRules().copiarConfiguracao(configuracao, configuracaoIdOrigem);
				}



				// On success the new record is re-read through the grid's query by its new id, so
				// the client receives the row in the same shape as the listing.
				if(resultado != null){
					if(!resultado.isSuccess()){
						restFullResponse = new RESTfullResponse(resultado.getException().getMessage(), false, resultado.getResult());
					}
					else
					{
						restFullResponse = new RESTfullResponse(true, response.getRESTfulExecutor().getRecordFromQuery(resultado.getResult().getId().toString()));
					}
				}
			} catch (Exception e) {

				// Any exception during POST becomes a failed response instead of propagating.
				restFullResponse = new RESTfullResponse(getErrorMessage(e), false, null);
			}

			// Set even when restFullResponse is still null, as it is for an unknown operacao.
			response.setActionResponse(restFullResponse);
		}


		return response;
	}

	/**
	 * Removes the validation errors of the required fields that belong to the create dialogs, so
	 * requests that do not submit those fields carry no errors for them. The error keys here are
	 * the lowercased field names.
	 */
	@Init
	public void init() {
		parameterErrors.getAllParameterErrors().remove("descricao");
		parameterErrors.getAllParameterErrors().remove("tableinstituic_codeinstituic");
		parameterErrors.getAllParameterErrors().remove("permiteupload");

		parameterErrors.getAllParameterErrors().remove("codeinstituicaocriar");
		parameterErrors.getAllParameterErrors().remove("descricaocriar");
		parameterErrors.getAllParameterErrors().remove("permiteuploadcriar");
	}

	/**
	 * Maps the sentinel id to no institution and looks up any other code. The uploaded bytes are
	 * decoded with the platform default charset and passed to the rules as JSON text, together
	 * with the new description.
	 */
	@OnSubmit("importConfForm")
	public void submitImportar() throws Exception {
		ConfiguracaoRuo configuracao = new ConfiguracaoRuo();
		if(MODELO_GERAL_ID.toString().equals(codeInstituicImportar)){
			configuracao.setTableInstituic(null);
		}else{
			configuracao.setTableInstituic((TableInstituic) siges.getSIGES().getTableInstituicDataSet().get(codeInstituicImportar));
		}
		
		configuracao.setDescricao(descricaoImportar);
		

		
		this.getConfiguracaoRules().importarConfiguracao(configuracao, new String(importacaoJSON.getBytes()));
		

	}
}
