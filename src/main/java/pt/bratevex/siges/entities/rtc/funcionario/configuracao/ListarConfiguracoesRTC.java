/*
 * Lists and maintains RTC configuration models (ConfiguracaoRtc) through a CRUD grid.
 * getConfiguracoes builds the grid from the configuration data set joined to its institution and
 * applies the search-form filters. It then passes the response to handleRestActions, which reacts
 * to PUT, DELETE and POST requests. A configuration can also be deleted through the delete AJAX
 * call, exported as a JSON document, or created from an uploaded JSON file through the
 * importConfForm submit. On every path MODELO_GERAL_ID (-1) stands for the general model with no
 * institution: it becomes an IS_NULL filter, an empty institution code, or a null institution.
 */
package pt.bratevex.siges.entities.rtc.funcionario.configuracao;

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
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.rtc.rules.ConfiguracaoRTCRules;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.util.Operacao;
import pt.bratevex.siges.util.calcfields.OperacoesModeloCalcField;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Listar Configurações Relatorio Tecnico Cientifico",
        service = "configurarmodelortcservice")
@View(
        target = "rtc/funcionario/configuracao/listarconfiguracoes.jsp")
@Callback
public class ListarConfiguracoesRTC extends AbstractCRUDDataSetGrid<ConfiguracaoRtc> {

    /**
     * Text that handleRestActions accepts in a PUT body as the institution code of the general
     * model, alongside MODELO_GERAL_ID.
     */
    protected static String MODELO_GERAL_TEXT = "Geral";

    /**
     * Pseudo institution id of the general model; it heads the institution combo box and is turned
     * into a missing institution when filtering, saving or importing.
     */
    protected static Long   MODELO_GERAL_ID   = -1L;

    @Parameter(
            constraints = "required")
    protected String        codeInstituicaoCriar;

    @Parameter(
            constraints = "required",
            linkToForm = "importConfDialog")
    protected String        codeInstituicImportar;

    @Parameter
    protected Long          codeInstituicNovo;

    @Parameter(
            linkToForm = "searchForm")
    protected String        codeInstituicSearch;

    @Parameter
    protected Long          configuracaoId;

    @Parameter
    protected Long          configuracaoIdOrigem;

    protected String        currentUser;

    @Parameter(
            constraints = "required")
    protected String        descricaoCriar;

    @Parameter
    protected String        descricaoImportar;

    @Parameter(
            linkToForm = "searchForm")
    protected String        descricaoSearch;

    protected String        errorMessage;

    protected String        errorMessageTitle;

    /**
     * Uploaded JSON file read by submitImportar; required, and linked to the importConfDialog form
     * like codeInstituicImportar.
     */
    @Parameter(
            constraints = "required",
            linkToForm = "importConfDialog")
    protected DocumentRepositoryEntry importacaoJSON;

    @InjectMessages
    protected Map<String, String>     messages;

    @Parameter
    protected String        operacao;

    @InjectParameterErrors
    protected ParameterErrors parameterErrors;

    @Parameter(
            constraints = "required")
    protected String        permiteUpload;

    @Parameter(
            constraints = "required")
    protected String        permiteUploadCriar;

    @Parameter
    protected String        result;

    @Inject
    protected IRulesManager rulesManager;

    @InjectSIGES
    protected ISIGESInstance siges;

    @Parameter(
            constraints = "required")
    protected String        tableInstituic_codeInstituic;

    /**
     * Combo box built by the first getInstituic call on this stage object and returned as is
     * afterwards.
     */
    private JSONResponseComboBox     comboInstituicoesCache = null;

    private ConfiguracaoRTCRules     configuracaoRules;

    private SIGESRules          sigesRules;

    /**
     * Deletes the configuration whose id is held in the inherited idToDelete. Returns an empty
     * string on success. On any failure, including an id that is not a number, it returns the
     * localized error text and also sets the error title and message fields for the view.
     */
    @OnAJAX("delete")
    public String deleteAJAX()
    {
        String ret = "";

        try

        {
            eliminarConfiguracao(Long.parseLong(idToDelete));
        }

        catch (Exception e)
        {

            e.printStackTrace();

            ret = HibernateUtil.getMessage(e, context.getLanguage()).getMessage();

            setErrorMessageTitle(messages.get("erroRemoverConfiguracaoTitle"));
            setErrorMessage(messages.get("erroRemoverConfiguracaoMessage") + "<br />"
                                    + HibernateUtil.getMessage(e, context.getLanguage()).getMessage());
        }
        return ret;
    }

    /**
     * Delegates to the rules object and lets any exception reach the caller; deleteAJAX turns it
     * into messages.
     */
    protected void eliminarConfiguracao(Long id) throws Exception
    {
        getConfiguracaoRules().eliminarConfiguracao(id);
    }

    /**
     * Exports configuration configuracaoId as a JSON download; for id 12 and a client name C, the
     * file is named exportacaoModeloRTC12-C.json.
     */
    @OnDocument("export")
    protected IDocumentResponse exportModelo() throws Exception
    {
        DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("exportacaoModeloRTC" + configuracaoId
                + "-" + DIFGeneralConfigurationParameters.getInstance().getClient() + ".json", "json");

        // The rule result carries the exported configuration as a JSONObject; its text is served
        // from memory as the document data.
        JSONObject jsonObject = (JSONObject) getConfiguracaoRules().exportarConfiguracao(configuracaoId).getResult();

        // getBytes without a charset encodes with the platform default charset.
        ByteArrayInputStream input = new ByteArrayInputStream(jsonObject.toString().getBytes());
        response.setData(input);

        return response;
    }

    /**
     * Creates the configuration rules from the SIGES instance on first use and reuses them on this
     * stage object.
     */
    protected ConfiguracaoRTCRules getConfiguracaoRules() throws Exception
    {
        if (configuracaoRules == null)
        {
            configuracaoRules = ConfiguracaoRTCRules.getInstance(siges);
        }
        return configuracaoRules;
    }

    /**
     * Feeds the configurations grid with the listed columns, including the institution description
     * and code read through the foreign key.
     */
    @OnAJAX("getConfiguracoes")
    public IJSONResponse getConfiguracoes() throws Exception
    {
        String[] fields = new String[] {"id", "descricao",
                "ativo", ConfiguracaoRtc.FK().tableInstituic().DESCINSTITUIC(),
                ConfiguracaoRtc.FK().tableInstituic().CODEINSTITUIC(), "dateLimiteEditar",
                "dateLimiteValidar", "dateLimitePublicar"};

        JSONResponseDataSetGrid<ConfiguracaoRtc> response = new JSONResponseDataSetGrid<ConfiguracaoRtc>(getDataSet(),
                fields);

        // The join name is the class name with a lower-case first letter, so TableInstituic gives
        // tableInstituic. A left outer join keeps general models, which have no institution, in
        // the list.
        response.addJoin(StringUtils.toLowerFirstChar(TableInstituic.class.getSimpleName()), JoinType.LEFT_OUTER_JOIN);

        if (descricaoSearch != null)
        {
            response.addFilter(new Filter("descricao", FilterType.LIKE, descricaoSearch));
        }

        // A search for the general model, code -1, must match rows without an institution, so it
        // becomes an IS_NULL filter; any other code is compared for equality. A code that is not a
        // number makes Long.valueOf throw NumberFormatException.
        if (codeInstituicSearch != null)
        {
            if (Long.valueOf(codeInstituicSearch).equals(MODELO_GERAL_ID))
            {
                response.addFilter(new Filter(ConfiguracaoRtc.FK().tableInstituic().CODEINSTITUIC(),
                        FilterType.IS_NULL));
            } else
            {
                response.addFilter(new Filter(ConfiguracaoRtc.FK().tableInstituic().CODEINSTITUIC(),
                        FilterType.EQUALS, codeInstituicSearch));
            }
        }

        // Computed columns for the row operations and the institution description, plus a checkbox
        // column for ativo that is checked when the value is S.
        response.addCalculatedField("operacoes", new OperacoesModeloCalcField(messages));
        response.addCalculatedField("instituicCalc", new DescInstituicaoCalcField(siges, messages));
        response.addCalculatedField("ativoCalc", new Checked2("ativo", "S"));

        return handleRestActions(response);
    }

    /**
     * Data set of all configurations; the raw cast lets the SIGES data set be returned with the
     * ConfiguracaoRtc type.
     */
    public IDataSet<ConfiguracaoRtc> getDataSet()
    {
        return (IDataSet) siges.getRTC().getConfiguracaoRtcDataSet();
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessageTitle()
    {
        return errorMessageTitle;
    }

    public void setErrorMessageTitle(String errorMessageTitle)
    {
        this.errorMessageTitle = errorMessageTitle;
    }

    /**
     * Builds the institution combo box once per stage object. With multiple institutions active,
     * only the institutions in the user's preferences are listed; otherwise all institutions are
     * listed. In both cases the general entry, with id -1 and the TODAS_INSTIUICAO message, is
     * inserted first.
     */
    @OnAJAX("getInstituic")
    public IJSONResponse getInstituic() throws Exception
    {
        if (comboInstituicoesCache == null)
        {
            Query<TableInstituic> query = null;
            if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva())
            {
                query = (Query) getSIGESRules().getInstituicoes(
                        NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario())
                        .getResult();
            } else
            {
                query = (Query) getSIGESRules().getInstituicoes().getResult();
            }

            comboInstituicoesCache = new JSONResponseComboBox("instituic", context);
            List<TableInstituic> instituicoes = query.asList();
            instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));
            comboInstituicoesCache.setRecords(instituicoes, "codeInstituic", "descInstituic");
        }
        return comboInstituicoesCache;
    }

    /**
     * Gets the SIGES rules group from the rules manager, passing the SIGES instance as its
     * argument, once per stage object.
     */
    protected SIGESRules getSIGESRules() throws Exception
    {
        if (sigesRules == null)
        {
            sigesRules = (SIGESRules) rulesManager.getRuleGroupInstance(SIGESRules.class, new Object[] {siges});
        }
        return sigesRules;
    }

    /**
     * Yes/no choices S and N, labelled from the sim and nao messages.
     */
    public List<Option<String>> getSimNao()
    {
        List<Option<String>> values = new ArrayList<Option<String>>();

        values.add(new Option("S", messages.get("sim")));
        values.add(new Option("N", messages.get("nao")));

        return values;
    }

    /**
     * Enables only the middle two of the four REST switches, then handles the request's action
     * itself. PUT normalises the institution code and clears the rules cache, DELETE deletes
     * through the rules object, and POST creates or copies a configuration.
     */
    protected JSONResponseDataSetGrid<ConfiguracaoRtc> handleRestActions(
            JSONResponseDataSetGrid<ConfiguracaoRtc> response) throws NumberFormatException, Exception
    {
        response.setHandleRESTActions(false, true, true, false, null);

        if (context.getRequest().getRestAction() == RESTAction.PUT)
        {
            Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
            // A PUT body may send the general model as -1 or as the text Geral; both are replaced
            // with an empty institution code in the map read from the body.
            if (MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic")) || MODELO_GERAL_TEXT.toString().equals(results.get("tableInstituic.codeInstituic")))
            {
                results.put("tableInstituic.codeInstituic", "");
            }

            // Clears the ConfiguracaoRTCRules cache so that lookups after the change do not return
            // the old configuration.
            ConfiguracaoRTCRules.invalidateCache();

        } else if (context.getRequest().getRestAction() == RESTAction.DELETE)
        {
            // The id comes from the request parameter id; if it is missing or not a number,
            // Long.valueOf throws and the exception leaves this method.
            getConfiguracaoRules().eliminarConfiguracao(
                    Long.valueOf(StringUtils.toStringOrNull(context.getRequest().getParameter("id"))));

        } else if (context.getRequest().getRestAction() == RESTAction.POST)
        {
            RuleResult<ConfiguracaoRtc> resultado = null;
            RESTfullResponse restFullResponse = null;
            try
            {
                Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);

                if (results.containsKey("import"))
                {

                }

                // A POST builds a new configuration from the body fields, which is then saved
                // through the rules object.
                ConfiguracaoRtc configuracao = new ConfiguracaoRtc();

                // For the general model the institution is left unset; otherwise the institution
                // is loaded by the code sent in the body.
                if (MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic")))
                {
                    results.put("tableInstituic.codeInstituic", "");
                } else
                {
                    configuracao.setTableInstituic((TableInstituic) siges.getSIGES().getTableInstituicDataSet()
                            .get(results.get(ConfiguracaoRtc.FK().tableInstituic().CODEINSTITUIC())));
                }

                configuracao.setDescricao(results.get("descricao"));
                configuracao.setAtivo(results.get("ativo"));

                // New and copied configurations always start with document upload set to N,
                // whatever the form sent.
                configuracao.setAttributeFromString("permiteUploadDocumentos", "N");

                // The three limit dates are set from their text form in the body.
                configuracao.setAttributeFromString("dateLimitePublicar", results.get("dateLimitePublicar"));
                configuracao.setAttributeFromString("dateLimiteValidar", results.get("dateLimiteValidar"));
                configuracao.setAttributeFromString("dateLimiteEditar", results.get("dateLimiteEditar"));

                // operacao selects the action: INSERIR inserts, COPIAR copies from
                // configuracaoIdOrigem. For any other value, resultado stays null and so does the
                // action response.
                if (Operacao.INSERIR.name().equals(operacao))
                {
                    resultado = getConfiguracaoRules().inserirConfiguracao(configuracao);
                } else if (Operacao.COPIAR.name().equals(operacao))
                {
                    resultado = getConfiguracaoRules().copiarConfiguracao(configuracao, configuracaoIdOrigem);
                }

                if (resultado != null)
                {
                    // A failed rule result reports its exception message. A successful one
                    // re-reads the saved row by its new id, so the grid gets the record as the
                    // query returns it.
                    if (!resultado.isSuccess())
                    {
                        restFullResponse = new RESTfullResponse(resultado.getException().getMessage(), false,
                                resultado.getResult());
                    } else
                    {
                        restFullResponse = new RESTfullResponse(true,
                                response.getRESTfulExecutor().getRecordFromQuery(
                                        resultado.getResult().getId().toString()));
                    }
                }

            }
            catch (Exception e)
            {
                // Any exception while reading the body or saving becomes a failed response, with a
                // message built from that exception.
                restFullResponse = new RESTfullResponse(getErrorMessage(e), false, null);
            }

            response.setActionResponse(restFullResponse);

        }
        return response;
    }

    /**
     * On stage start, drops any parameter errors stored under these lower-case names, which
     * correspond to create and edit fields such as descricaoCriar and
     * tableInstituic_codeInstituic.
     */
    @Init
    public void init()
    {
        parameterErrors.getAllParameterErrors().remove("descricao");
        parameterErrors.getAllParameterErrors().remove("tableinstituic_codeinstituic");
        parameterErrors.getAllParameterErrors().remove("permiteupload");
        parameterErrors.getAllParameterErrors().remove("codeinstituicaocriar");
        parameterErrors.getAllParameterErrors().remove("descricaocriar");
        parameterErrors.getAllParameterErrors().remove("permiteuploadcriar");
    }

    /**
     * Creates a configuration from an uploaded JSON file. The institution is null for the general
     * model (-1) or otherwise looked up by code, the description comes from the form, and the file
     * content is passed to the rules as text.
     */
    @OnSubmit("importConfForm")
    public void submitImportar() throws Exception
    {
        ConfiguracaoRtc configuracao = new ConfiguracaoRtc();

        if (MODELO_GERAL_ID.toString().equals(codeInstituicImportar))
        {
            configuracao.setTableInstituic(null);
        } else
        {
            configuracao.setTableInstituic((TableInstituic) siges.getSIGES().getTableInstituicDataSet()
                    .get(codeInstituicImportar));
        }

        configuracao.setDescricao(descricaoImportar);

        // new String on the bytes decodes them with the platform default charset.
        getConfiguracaoRules().importarConfiguracao(configuracao, new String(importacaoJSON.getBytes()));
    }
}
