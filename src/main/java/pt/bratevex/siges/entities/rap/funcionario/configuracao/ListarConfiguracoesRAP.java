/*
 * Runs the CRUD grid for RAP configuration models (ConfiguracaoRap). getConfiguracoes lists models
 * with search filters and an outer join to the institution, then passes the response to
 * handleRestActions. For writes, PUT clears the general model's institution code and the rules
 * cache, DELETE removes through ConfiguracaoRAPRules, and POST builds a new model that is inserted
 * or copied according to operacao. The class also exports a model as a JSON document, imports one
 * from an uploaded JSON file, and serves an institution combo whose first entry is the general
 * model. The rule groups and the combo are created on first use and kept in fields.
 */
package pt.bratevex.siges.entities.rap.funcionario.configuracao;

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
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.rap.rules.ConfiguracaoRAPRules;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.util.Operacao;
import pt.bratevex.siges.util.calcfields.OperacoesModeloCalcField;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Listar Configurações Relatório Atividade Pedagógica", service = "configurarmodelorapservice")
@View(target = "rap/funcionario/configuracao/listarconfiguracoes.jsp")
@Callback
public class ListarConfiguracoesRAP extends AbstractCRUDDataSetGrid<ConfiguracaoRap> {

	/**
	 * Code -1 marks the general model, which has no institution. It is the first combo entry, is
	 * searched as a null institution code, and is written as a null institution on create and
	 * import.
	 */
	protected static Long MODELO_GERAL_ID = -1L;

	/**
	 * Text that a PUT body may carry in place of -1 for the general model's institution; it is
	 * handled the same way as MODELO_GERAL_ID.
	 */
	protected static String MODELO_GERAL_TEXT = "Geral";

	@Parameter(constraints = "required")
	protected String codeInstituicaoCriar;

	@Parameter(constraints = "required", linkToForm = "importConfDialog")
	protected String codeInstituicImportar;

	@Parameter
	protected Long codeInstituicNovo;

	@Parameter(linkToForm = "searchForm")
	protected String codeInstituicSearch;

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

	@Parameter(constraints = "required", linkToForm = "importConfDialog")
	protected DocumentRepositoryEntry importacaoJSON;

	@InjectMessages
	protected Map<String, String> messages;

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

	@Parameter(constraints = "required")
	protected String tableInstituic_codeInstituic;

	/**
	 * Built on the first getInstituic call and returned unchanged on later calls to this object.
	 */
	private JSONResponseComboBox comboInstituicoesCache = null;

	private ConfiguracaoRAPRules configuracaoRules;
	private SIGESRules sigesRules;

	/**
	 * Deletes the record named by idToDelete and returns an empty string on success. On any
	 * failure, including a non-numeric id rejected by Long.parseLong, it prints the stack trace
	 * and returns the localized Hibernate message. It also stores an error title, plus a message
	 * with that text after a line break, for the view.
	 */
	@OnAJAX("delete")
	public String deleteAJAX() {
		String ret = "";
		try {

			eliminarConfiguracao(Long.parseLong(idToDelete));
		} catch (Exception e) {
			e.printStackTrace();
			ret = HibernateUtil.getMessage(e, context.getLanguage()).getMessage();
			setErrorMessageTitle(messages.get("erroRemoverConfiguracaoTitle"));
			setErrorMessage(messages.get("erroRemoverConfiguracaoMessage") + "<br />"
					+ HibernateUtil.getMessage(e, context.getLanguage()).getMessage());

		}
		return ret;
	}

	protected void eliminarConfiguracao(Long id) throws Exception {
		getConfiguracaoRules().eliminarConfiguracao(id);
	}

	@OnDocument("export")
	protected IDocumentResponse exportModelo() throws Exception {
		// The file name joins the configuration id and the configured client name; for example, id
		// 12 gives exportacaoModeloRAP12- followed by the client and .json.
		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl(
				"exportacaoModeloRAP" + configuracaoId + "-" + DIFGeneralConfigurationParameters.getInstance().getClient() + ".json",
				"json");
		// The rule result is cast to JSONObject and serialized with String.getBytes(), which uses
		// the platform default charset.
		JSONObject jsonObject = (JSONObject) getConfiguracaoRules().exportarConfiguracao(configuracaoId).getResult();
		ByteArrayInputStream input = new ByteArrayInputStream(jsonObject.toString().getBytes());
		response.setData(input);
		return response;
	}

	/**
	 * Fetches ConfiguracaoRAPRules on the first call and then reuses it; delete, export, copy,
	 * insert and import all go through this getter.
	 */
	protected ConfiguracaoRAPRules getConfiguracaoRules() throws Exception {
		if (configuracaoRules == null) {
			configuracaoRules = ConfiguracaoRAPRules.getInstance(siges);
		}
		return configuracaoRules;
	}

	@OnAJAX("getConfiguracoes")
	public IJSONResponse getConfiguracoes() throws Exception {

		// Grid columns; the institution description and code are reached through the
		// tableInstituic foreign key.
		String[] fields = new String[] {
				"id",
				"descricao", "ativo",
				ConfiguracaoRap.FK().tableInstituic().DESCINSTITUIC(),
				ConfiguracaoRap.FK().tableInstituic().CODEINSTITUIC(), "dateLimiteEditar",
				"dateLimiteValidar", "dateLimitePublicar" };

		JSONResponseDataSetGrid<ConfiguracaoRap> response = new JSONResponseDataSetGrid<ConfiguracaoRap>(getDataSet(),
				fields);

		// These flags do not last: handleRestActions replaces them before the response is
		// returned.
		response.setHandleRESTActions(false, false, true, false, null);

		// The join alias is the simple class name with a lower-case first letter. A left outer
		// join keeps models that have no institution in the list.
		response.addJoin(StringUtils.toLowerFirstChar(TableInstituic.class.getSimpleName()), JoinType.LEFT_OUTER_JOIN);

		if (descricaoSearch != null) {
			// Adds a LIKE filter on descricao with the search text exactly as entered.
			response.addFilter(new Filter("descricao", FilterType.LIKE, descricaoSearch));
		}
		if (codeInstituicSearch != null) {
			// Long.valueOf throws NumberFormatException for a non-numeric code. A code of -1 lists
			// only models with no institution; any other code must match the institution code
			// exactly.
			if (Long.valueOf(codeInstituicSearch).equals(MODELO_GERAL_ID)) {
				response.addFilter(new Filter(ConfiguracaoRap.FK().tableInstituic().CODEINSTITUIC(), FilterType.IS_NULL));
			} else {
				response.addFilter(
						new Filter(ConfiguracaoRap.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS, codeInstituicSearch));
			}
		}

		// Adds three computed columns: operation links, the institution label, and a checkbox that
		// is ticked when ativo is S.
		response.addCalculatedField("operacoes", new OperacoesModeloCalcField(messages));
		response.addCalculatedField("instituicCalc", new DescInstituicaoCalcField(siges, messages));
		response.addCalculatedField("ativoCalc", new Checked2("ativo", "S"));

		return handleRestActions(response);
	}

	@Override
	public IDataSet<ConfiguracaoRap> getDataSet() {
		// The dataset is returned through a raw IDataSet cast to fit the generic return type.
		return (IDataSet) siges.getRAP().getConfiguracaoRapDataSet();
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

	@OnAJAX("getInstituic")
	public IJSONResponse getInstituic() throws Exception {
		if (comboInstituicoesCache == null) {
			Query<TableInstituic> query = null;
			// With multi-institution active, only the institutions in the user's preferences are
			// offered; otherwise all institutions are listed.
			if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva()) {
				query = (Query<TableInstituic>) getSIGESRules()
						.getInstituicoes(NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario()).getResult();
			} else {
				query = (Query<TableInstituic>) getSIGESRules().getInstituicoes().getResult();
			}

			comboInstituicoesCache = new JSONResponseComboBox("instituic", context);
			List<TableInstituic> instituicoes = query.asList();
			// Inserting at index 0 puts the general-model entry (-1, TODAS_INSTIUICAO label)
			// first, and it needs the list from asList to accept additions.
			instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));
			// Each combo option takes its value from codeInstituic and its label from
			// descInstituic.
			comboInstituicoesCache.setRecords(instituicoes, "codeInstituic", "descInstituic");
		}

		return comboInstituicoesCache;
	}

	protected SIGESRules getSIGESRules() throws Exception {
		if (sigesRules == null) {
			// The rule group comes from the rules manager with the SIGES instance as its single
			// argument, and is then cached in the field.
			sigesRules = rulesManager.getRuleGroupInstance(SIGESRules.class, new Object[] { this.siges });
		}

		return sigesRules;
	}

	public List<Option<String>> getSimNao() {
		List<Option<String>> values = new ArrayList<Option<String>>();

		values.add(new Option<String>("S", messages.get("sim")));
		values.add(new Option<String>("N", messages.get("nao")));

		return values;
	}
	
	/**
	 * Replaces the REST flags set by the caller, then branches on the request's REST action. Any
	 * action other than PUT, DELETE or POST leaves the response as it is.
	 */
	protected JSONResponseDataSetGrid<ConfiguracaoRap> handleRestActions(JSONResponseDataSetGrid<ConfiguracaoRap> response)
			throws NumberFormatException, Exception {
		response.setHandleRESTActions(false, true, true, false, null);
		// On PUT, the general model's code (or its "Geral" text) is replaced by an empty value in the attribute map.
		// The rules cache is then cleared so that later reads see the update.
		if (context.getRequest().getRestAction() == RESTAction.PUT) {
			Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
			if (MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic"))
					|| MODELO_GERAL_TEXT.equals(results.get("tableInstituic.codeInstituic"))) {
				results.put("tableInstituic.codeInstituic", "");
			}
			ConfiguracaoRAPRules.invalidateCache();
		} else if (context.getRequest().getRestAction() == RESTAction.DELETE) {
			// The id comes from the id request parameter; if it is missing, Long.valueOf receives
			// null and throws NumberFormatException.
			getConfiguracaoRules().eliminarConfiguracao(Long.valueOf(
					StringUtils.toStringOrNull(context.getRequest().getParameter("id"))));
		} else if (context.getRequest().getRestAction() == RESTAction.POST) {
			RESTfullResponse restFullResponse = null;
			try {
				// Attributes are read from the JSON body of the POST, keyed by bean path.
				Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);

				if (results.containsKey("import")) {}

				ConfiguracaoRap configuracao = new ConfiguracaoRap();
				// An institution code of -1 creates a general model with no institution; any other
				// code is looked up in the institution dataset.
				if (MODELO_GERAL_ID.toString().equals(results.get(ConfiguracaoRap.FK().tableInstituic().CODEINSTITUIC()))) {
					configuracao.setTableInstituic(null);
				} else {
					configuracao.setTableInstituic(siges.getSIGES().getTableInstituicDataSet()
							.get(results.get(ConfiguracaoRap.FK().tableInstituic().CODEINSTITUIC())));
				}
				configuracao.setDescricao(results.get("descricao"));
				configuracao.setAtivo(results.get("ativo"));
				// Models created here always start with permiteUploadDocumentos set to N. The
				// three limit dates are copied from the body as strings.
				configuracao.setAttributeFromString("permiteUploadDocumentos", "N");
				configuracao.setAttributeFromString("dateLimitePublicar",
						results.get("dateLimitePublicar"));
				configuracao.setAttributeFromString("dateLimiteValidar",
						results.get("dateLimiteValidar"));
				configuracao.setAttributeFromString("dateLimiteEditar",
						results.get("dateLimiteEditar"));

				RuleResult<ConfiguracaoRap> resultado = null;

				// INSERIR inserts the new model, and COPIAR copies the model configuracaoIdOrigem
				// into it. Any other operacao leaves resultado and restFullResponse null, and that
				// null is still set as the action response.
				if (Operacao.INSERIR.name().equals(operacao)) {
					resultado = getConfiguracaoRules().inserirConfiguracao(configuracao);
				} else if (Operacao.COPIAR.name().equals(operacao)) {
					resultado = getConfiguracaoRules().copiarConfiguracao(configuracao, configuracaoIdOrigem);
				}
				if (resultado != null) {
					// On failure the reply carries the rule exception's message. On success the
					// saved record is read back by its id through the grid's REST executor, so the
					// reply holds the stored row.
					if (!resultado.isSuccess()) {
						restFullResponse = new RESTfullResponse(resultado.getException().getMessage(), false,
								resultado.getResult());
					} else {
						restFullResponse = new RESTfullResponse(true, response.getRESTfulExecutor()
								.getRecordFromQuery(((ConfiguracaoRap) resultado.getResult()).getId().toString()));
					}
				}
			} catch (Exception e) {
				// Any exception thrown while building or saving becomes a failed response, with
				// its message taken from getErrorMessage(e).
				restFullResponse = new RESTfullResponse(getErrorMessage(e), false, null);
			}

			response.setActionResponse(restFullResponse);
		}
		return response;
	}

	/**
	 * Drops any parameter errors recorded under these six lower-case names when the stage starts,
	 * so their required constraints are not reported at that point.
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
	 * Builds a model from the import dialog, where code -1 gives a general model and any other
	 * code is looked up as an institution. The uploaded bytes are decoded with the default charset
	 * and passed as text to importarConfiguracao.
	 */
	@OnSubmit("importConfForm")
	public void submitImportar() throws Exception {
		ConfiguracaoRap configuracao = new ConfiguracaoRap();
		if (MODELO_GERAL_ID.toString().equals(codeInstituicImportar)) {
			configuracao.setTableInstituic(null);
		} else {
			configuracao.setTableInstituic(
					siges.getSIGES().getTableInstituicDataSet().get(codeInstituicImportar));
		}
		configuracao.setDescricao(descricaoImportar);
		getConfiguracaoRules().importarConfiguracao(configuracao, new String(importacaoJSON.getBytes()));
	}
}
