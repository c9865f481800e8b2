/*
 * Backs a staff page that lists, creates, copies, imports, exports and deletes institutional
 * assessment report configurations (ConfiguracaoRai). The grid's AJAX call getConfiguracoes builds
 * a dataset response and passes it to handleRestActions, which turns PUT, DELETE and POST requests
 * into rules calls. deleteAJAX, exportModelo and submitImportar reach the same rules object by
 * other routes. They all get it through getConfiguracaoRules, which creates it once per stage
 * instance from the injected siges, so siges must be set before any handler runs.
 */
package pt.bratevex.siges.entities.rai.funcionario.configuracao;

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
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.entities.crud.AbstractCRUDDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.Checked2;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rai.ConfiguracaoRai;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.rai.rules.ConfiguracaoRAIRules;
import pt.bratevex.siges.util.Operacao;
import pt.bratevex.siges.util.calcfields.OperacoesModeloCalcField;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Listar Configurações Relatório Avaliação Institucional", service = "configurarmodeloraiservice")
@View(target = "rai/funcionario/configuracao/listarconfiguracoes.jsp")
@Callback
public class ListarConfiguracoesRAI extends AbstractCRUDDataSetGrid<ConfiguracaoRai> {

	protected static Long		MODELO_GERAL_ID		= -1l;
	protected static String		MODELO_GERAL_TEXT	= "Geral";

	@Parameter
	protected Long configuracaoId;
	
	@Parameter
	protected Long configuracaoIdOrigem;

	protected String currentUser;

	@Parameter(constraints = "required")
	protected String descricaoCriar;

	@Parameter
	protected String descricaoImportar;

	@Parameter(linkToForm = "searchForm")
	protected String descricaoSearch;

	protected String errorMessage;

	protected String errorMessageTitle;

	/**
	 * Uploaded file from the import dialog; submitImportar decodes its bytes as text and hands
	 * them to the rules.
	 */
	@Parameter(constraints = "required", linkToForm = "importConfDialog")
	protected DocumentRepositoryEntry importacaoJSON;

	@InjectMessages
	protected Map<String, String> messages;

	/**
	 * Compared with the names of Operacao.INSERIR and Operacao.COPIAR on POST; any other value,
	 * including null, makes the POST neither insert nor copy.
	 */
	@Parameter
	protected String operacao;

	@InjectParameterErrors
	protected ParameterErrors parameterErrors;

	@Parameter(constraints = "required")
	protected String permiteUpload;

	@Parameter(constraints = "required")
	protected String permiteUploadCriar;

	@Parameter
	protected String result;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	private ConfiguracaoRAIRules configuracaoRules;

	private SIGESRules sigesRules;

	/**
	 * Deletes the configuration whose id arrives in idToDelete and returns an empty string on
	 * success. On any failure, including a non-numeric id, it returns the localized database
	 * message and sets errorMessageTitle and errorMessage for the view, joining the message text
	 * to the detail with an HTML line break.
	 */
	@OnAJAX("delete")
	public String deleteAJAX() {
		String ret = "";

		try {
			eliminarConfiguracao(Long.parseLong(this.idToDelete));
		} catch (Exception e) {
			e.printStackTrace();
			ret =
					HibernateUtil.getMessage(e, context.getLanguage()).getMessage();
			setErrorMessageTitle(messages.get("erroRemoverConfiguracaoTitle"));
			setErrorMessage(messages.get("erroRemoverConfiguracaoMessage") + "<br />" + HibernateUtil.getMessage(e, context.getLanguage()).getMessage());
		}

		return ret;
	}

	protected void eliminarConfiguracao(Long id) throws Exception {
		getConfiguracaoRules().eliminarConfiguracao(id);
	}

	/**
	 * Sends the exported configuration as a JSON download named from the id and the client, e.g.
	 * id 7 gives exportacaoModeloRAI7-<client>.json. The rules result is cast to JSONObject, and
	 * its text is encoded with the platform default charset.
	 */
	@OnDocument("export")
	protected IDocumentResponse exportModelo() throws Exception {
		DocumentResponseGenericImpl response =
				new DocumentResponseGenericImpl("exportacaoModeloRAI" + this.configuracaoId + "-"
						+ DIFGeneralConfigurationParameters.getInstance().getClient() + ".json", "json");

		JSONObject jsonObject =
				(JSONObject) getConfiguracaoRules().exportarConfiguracao(this.configuracaoId).getResult();
		ByteArrayInputStream input = new ByteArrayInputStream(jsonObject.toString().getBytes());

		response.setData(input);

		return response;
	}

	/**
	 * Creates the rules object on first use and reuses it for later calls on this instance.
	 */
	protected ConfiguracaoRAIRules getConfiguracaoRules() throws Exception {
		if (this.configuracaoRules == null) {
			this.configuracaoRules = ConfiguracaoRAIRules.getInstance(this.siges);
		}

		return this.configuracaoRules;
	}

	/**
	 * Grid data source that returns the six listed columns, narrowed by a LIKE match on descricao
	 * when a search term is present. It adds the operacoes action column and ativoCalc, which
	 * Checked2 computes from ativo against S. The response then goes through handleRestActions, so
	 * edits sent to this endpoint are handled on the same call.
	 */
	@OnAJAX("getConfiguracoes")
	public IJSONResponse getConfiguracoes() throws Exception {
		String[] fields = { "id".toString(), "descricao", "ativo", "dateLimiteEditar", "dateLimiteValidar",
				"dateLimitePublicar" };

		JSONResponseDataSetGrid<ConfiguracaoRai> response = new JSONResponseDataSetGrid<ConfiguracaoRai>(
				getDataSet(), fields
		);

		if (descricaoSearch != null) {
			response.addFilter(new Filter("descricao", FilterType.LIKE, descricaoSearch));
		}

		response.addCalculatedField("operacoes", new OperacoesModeloCalcField(messages));
		response.addCalculatedField("ativoCalc", new Checked2("ativo", "S"));

		return handleRestActions(response);
	}

	public IDataSet<ConfiguracaoRai> getDataSet() {
		return this.siges.getRAI().getConfiguracaoRaiDataSet();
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

	protected SIGESRules getSIGESRules() throws Exception {
		if (this.sigesRules == null) {
			this.sigesRules =
					(SIGESRules) this.rulesManager.getRuleGroupInstance(SIGESRules.class, new Object[] { this.siges });
		}

		return this.sigesRules;
	}

	public List<Option<String>> getSimNao() {
		List<Option<String>> values = new ArrayList<Option<String>>();
		values.add(new Option<String>("S", messages.get("sim")));
		values.add(new Option<String>("N", messages.get("nao")));

		return values;
	}

	/**
	 * Acts on the request's REST verb and returns the same response. PUT reads the JSON body
	 * through the response and then clears the ConfiguracaoRAIRules cache, DELETE removes the
	 * configuration named by the id request parameter, and POST creates or copies one. Other verbs
	 * leave the response untouched.
	 */
	protected JSONResponseDataSetGrid<ConfiguracaoRai> handleRestActions(JSONResponseDataSetGrid<ConfiguracaoRai> response)
			throws NumberFormatException, Exception {
		response.setHandleRESTActions(false, true, true, false, null);
		/*
		 * Trigger the rule associated
		 */
		if (context.getRequest().getRestAction() == RESTAction.PUT) {
			response.getBeanAttributesFromJSONRequestBody(context);

			ConfiguracaoRAIRules.invalidateCache();
		} else if (context.getRequest().getRestAction() == RESTAction.DELETE) {
			// A non-numeric id makes Long.valueOf throw NumberFormatException, which is not caught
			// in this method.
			getConfiguracaoRules().eliminarConfiguracao(
					Long.valueOf(StringUtils.toStringOrNull(context.getRequest().getParameter("id")))
			);

		} else if (context.getRequest().getRestAction() == RESTAction.POST) {
			RESTfullResponse restFullResponse = null;
			try {
				Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
				if (results.containsKey("import")) {

				}
				// The new configuration takes its description, active flag and three deadline
				// dates from the body; document upload is always set to N here.
				ConfiguracaoRai configuracao = new ConfiguracaoRai();
				configuracao.setDescricao(results.get("descricao"));
				configuracao.setAtivo(results.get("ativo"));
				configuracao.setAttributeFromString("permiteUploadDocumentos", "N");
				configuracao.setAttributeFromString("dateLimitePublicar", results.get("dateLimitePublicar"));
				configuracao.setAttributeFromString("dateLimiteValidar", results.get("dateLimiteValidar"));
				configuracao.setAttributeFromString("dateLimiteEditar", results.get("dateLimiteEditar"));

				RuleResult<ConfiguracaoRai> resultado = null;

				// Copying uses configuracaoIdOrigem as the source. If operacao matches neither
				// name, resultado stays null and a null action response is set.
				if (Operacao.INSERIR.name().equals(this.operacao)) {
					// Criar nova configuração
					resultado = getConfiguracaoRules().inserirConfiguracao(configuracao);
				} else if (Operacao.COPIAR.name().equals(this.operacao)) {
					resultado = getConfiguracaoRules().copiarConfiguracao(configuracao, this.configuracaoIdOrigem);
				}

				// A failed rule result reports its exception message. A successful one returns the
				// stored record, re-read through the REST executor by its new id.
				if (resultado != null) {
					if (!resultado.isSuccess()) {
						restFullResponse = new RESTfullResponse(resultado.getException().getMessage(), false, resultado.getResult());
					} else {
						restFullResponse = new RESTfullResponse(true, response.getRESTfulExecutor().getRecordFromQuery(resultado.getResult().getId().toString()));
					}
				}

			} catch (Exception e) {
				// Any exception while reading the body or calling the rules becomes a failure
				// response instead of propagating.
				restFullResponse = new RESTfullResponse(getErrorMessage(e), false, null);
			}
			response.setActionResponse(restFullResponse);
		}

		return response;
	}

	/**
	 * Removes any parameter errors stored under these four keys when the stage initialises, so the
	 * required checks on the create and upload fields leave no recorded errors for the listing
	 * request.
	 */
	@Init
	public void init() {
		parameterErrors.getAllParameterErrors().remove("descricao");
		parameterErrors.getAllParameterErrors().remove("permiteupload");

		parameterErrors.getAllParameterErrors().remove("descricaocriar");
		parameterErrors.getAllParameterErrors().remove("permiteuploadcriar");
	}

	/**
	 * Imports a configuration from the uploaded JSON under the description typed in the import
	 * dialog; the bytes are decoded with the platform default charset.
	 */
	@OnSubmit("importConfForm")
	public void submitImportar() throws Exception {
		ConfiguracaoRai configuracao = new ConfiguracaoRai();
		configuracao.setDescricao(descricaoImportar);

		getConfiguracaoRules().importarConfiguracao(configuracao, new String(this.importacaoJSON.getBytes()));
	}

}
