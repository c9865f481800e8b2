/*
 * Links ComQuest surveys to one RUC configuration, chosen by the configuracaoId request parameter.
 * execute loads that configuration and passes it, its lectivo code and the code's description to
 * the view. AJAX handlers feed a survey combo box, a grid of SurveysConfiguracao rows for the
 * configuration, and a combo box of public periods for a given lectivo year. A POST to the grid is
 * not left to the generic handling: it builds and inserts the new row from the bound form
 * parameters, then returns the stored record through the grid's query.
 */
package pt.bratevex.siges.entities.ruc.funcionario.configuracao;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.siges.entities.config.NetpaComQuestIntegrationConfiguration;
import pt.bratevex.siges.entities.ruc.funcionario.configuracao.calcfields.SurveyNameCalc;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruc.SurveysConfiguracao;
import pt.bratevex.siges.model.data.siges.TablePeriodos;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Configuração de Inquéritos Comquest RUCs", service = "configurarmodelorucservice")
@View(target = "ruc/funcionario/configuracao/configurarinqueritosruc.jsp")
public class ConfigurarInqueritosRuc {

	/**
	 * Bound from the detail form, but the POST handler reads the period code from the raw request
	 * under an underscored name, and a local variable there hides this field.
	 */
	@Parameter(linkToForm="InqueritosConfiguracaoRucDetail")
    protected String                    codePeriodo;
	/**
	 * Carries no constraint, yet execute and the grid handler call toString on it, so a request
	 * without it ends in a NullPointerException.
	 */
	@Parameter
    protected Long                      configuracaoId;
	@Context
    protected IDIFContext               context;
	/**
	 * The description may hold at most 50 characters.
	 */
	@Parameter(constraints="required, maxsize=50", linkToForm="InqueritosConfiguracaoRucDetail")
    protected String                    descricao;
	/**
	 * finalizar, publicar and validar are copied unchanged onto a new SurveysConfiguracao row on
	 * POST.
	 */
	@Parameter(constraints="required", linkToForm="InqueritosConfiguracaoRucDetail")
    protected String                    finalizar;
	@Parameter(constraints="required", linkToForm="InqueritosConfiguracaoRucDetail")
    protected String                    publicar;
	
	@InjectMessages
	protected Map<String, String>		stageMessages;

	@Parameter(constraints="required", linkToForm="InqueritosConfiguracaoRucDetail")
    protected Long                   	surveyId;
	@Parameter(constraints="required", linkToForm="InqueritosConfiguracaoRucDetail")
    protected String                    validar;
	/**
	 * ComQuest service used both for the survey list and by SurveyNameCalc to fill in names in the
	 * grid.
	 */
	@Inject
    IComQuestService                   	conquest;
	@InjectFuncionario
    FuncionarioUser                     funcionarioUser;
	@InjectSIGES
	ISIGESInstance									  siges;


    @Execute
    public void execute() throws DataSetException {

        // The dataset lookup takes the key as a string, hence the toString on the numeric id.
        ConfiguracaoRuc config = siges.getRUC().getConfiguracaoRucDataSet().get(configuracaoId.toString());

        context.addStageResult("configuracao", config);
        // The description comes from a stored procedure keyed by the configuration's lectivo code,
        // the same code that is published on the next line.
        context.addStageResult("descAnoLectivo",
                               SIGESStoredProcedures.getAnoLectivoDescription(config.getTableLectivo().getCodeLectivo()));
        context.addStageResult("codeLectivo", config.getTableLectivo().getCodeLectivo());
    }

    @OnAJAX("listaInqueritosComquest")
    public IJSONResponse getListaInqueritosComquest() throws ConfigurationException, DataSetException {

      // Fetches the integration settings, which can throw ConfigurationException before any query
      // runs.
      NetpaComQuestIntegrationConfiguration confComquest = NetpaComQuestIntegrationConfiguration.getInstance();

      Query<Survey> surveyQuery = conquest.getSurveyDataSet().query();
      // Restricts surveys to the configured ComQuest account only when an account code is set.
      // With no code, every survey in the dataset is listed.
      if (confComquest.getCodigoContaComQuest() != null) {
        surveyQuery.addFilter(new Filter(Survey.FK().account().ID(),
            FilterType.EQUALS, confComquest.getCodigoContaComQuest().toString()));
      }
      // Sorts by title, the same field the combo box shows, so the options appear in alphabetical
      // order.
      surveyQuery.sortBy("title", SortMode.ASCENDING);

      JSONResponseDataSetComboBox<Survey> response = new JSONResponseDataSetComboBox<Survey>(
          conquest.getSurveyDataSet(), "title");
      // Installing the prepared query is what makes the account filter and the sort apply to the
      // combo's contents.
      response.setQuery(surveyQuery);

      return response;

    }

    @OnAJAX("listaInqueritosConfiguracaoRuc")
    public IJSONResponse getListaInqueritosConfiguracaoRuc() throws DataSetException, ConfigurationException {

      NetpaComQuestIntegrationConfiguration confComquest = NetpaComQuestIntegrationConfiguration.getInstance();

    	JSONResponseDataSetGrid<SurveysConfiguracao> response = new JSONResponseDataSetGrid<SurveysConfiguracao>(
    		siges.getRUC().getSurveysConfiguracaoDataSet());

      // Besides the row's own columns, the grid exposes the period code and description taken
      // through the tablePeriodos link.
      String[] fields = { "id", "descricao", "finalizar", "publicar", "surveyId", "validar", SurveysConfiguracao.FK().tablePeriodos().CODEPERIODO(), SurveysConfiguracao.FK().tablePeriodos().DESCPERIODO() };
      response.setFields(fields);
      response.setHandleRESTActions(true, true, true, true, null);
      // Limits the grid to surveys attached to the configuration named by configuracaoId.
      response.addFilter(new Filter(SurveysConfiguracao.FK().configuracaoRuc().ID(), FilterType.EQUALS, configuracaoId.toString()));
      response.addJoin(SurveysConfiguracao.FK().configuracaoRuc(), JoinType.NORMAL);
      // A left outer join keeps survey rows that have no period. A normal join would drop them
      // from the grid.
      response.addJoin(SurveysConfiguracao.FK().tablePeriodos(), JoinType.LEFT_OUTER_JOIN);
      response.addCalculatedField("surveyNameCalc", new SurveyNameCalc(conquest,confComquest));
      response.addDefaultSort(new Sort(SortMode.ASCENDING, "id"));

      // Inserts here and sets the action response, so the client receives the new row as the
      // grid's query would return it, including joined and calculated columns.
      if(RESTAction.POST.equals(context.getRequest().getRestAction())) {

        SurveysConfiguracao survey = new SurveysConfiguracao();
        survey.setFinalizar(finalizar);
        survey.setPublicar(publicar);
        survey.setValidar(validar);
        survey.setSurveyId(surveyId);
        survey.setDescricao(descricao);

        // The form sends the dotted field path with dots turned into underscores. For example, a
        // name of the form a.b arrives as a_b.
        String codePeriodo = (String)context.getRequest().getParameter(SurveysConfiguracao.FK().tablePeriodos().CODEPERIODO().replace(".", "_"));
        // If the code is missing or matches no period, the row is saved without a period.
        if( codePeriodo != null ) {
        	TablePeriodos tablePeriodo = siges.getSIGES().getTablePeriodosDataSet().get(codePeriodo);
        	if ( tablePeriodo != null ) survey.setTablePeriodos(tablePeriodo);
        }

        ConfiguracaoRuc config = siges.getRUC().getConfiguracaoRucDataSet().get(configuracaoId.toString());
        survey.setConfiguracaoRuc(config);

        // insert returns the stored row, and its generated id is used to read the record back
        // through the grid query.
        SurveysConfiguracao surveyConf = siges.getRUC().getSurveysConfiguracaoDataSet().insert(survey);
        response.setActionResponse( new RESTfullResponse(true,response.getRESTfulExecutor().getRecordFromQuery(surveyConf.getId().toString())));

      }

      return response;

    }

	/**
	 * Same S/N option list as the notifications stage, labelled from this stage's messages.
	 */
	public List<Option<String>> getListaSimNao() {

		List<Option<String>> values = new ArrayList<Option<String>>();
		values.add(new Option<String>("S", stageMessages.get("simValue")));
		values.add(new Option<String>("N", stageMessages.get("naoValue")));
		return values;

	}

	/**
	 * Feeds the period combo box for the lectivo year passed as codeLectivo, sorted by
	 * codePeriodo.
	 */
	@OnAJAX("periodos")
    public IJSONResponse getPeriodos() throws DataSetException {

      String codeLectivo = (String) context.getRequest().getParameter("codeLectivo");

      JSONResponseDataSetComboBox<TablePeriodos> response = new JSONResponseDataSetComboBox<TablePeriodos>(siges.getSIGES().getTablePeriodosDataSet(),
        "descPeriodo");

      Query<TablePeriodos> query = siges.getSIGES().getTablePeriodosDataSet().query();
      // Only periods whose linked period-lectivo entry has CODEPUBLICO "S" and belongs to the
      // requested year are offered.
      query.equals(TablePeriodos.FK().tablePeriodolectivos().CODEPUBLICO(), "S");
      query.equals(TablePeriodos.FK().tablePeriodolectivos().tableLectivo().CODELECTIVO(), codeLectivo);
      query.sortBy("codePeriodo");

      response.setQuery(query);
      return response;
    }

}
