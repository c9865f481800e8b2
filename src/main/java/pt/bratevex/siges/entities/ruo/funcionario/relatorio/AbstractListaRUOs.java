/*
 * Lists RelatorioUnidadeOrganica records in an AJAX grid that can be filtered by institution,
 * civil year, origin and state. Subclasses supply the state labels, the lock handling, extra
 * calculated fields and extra filters. A grid request joins each report to its institution and
 * applies the institution and year filters. It then calls the subclass hooks and finally
 * handleRestActions. The institution combo and the SIGESRules object are each built on first use
 * and then reused for the life of the instance.
 */
package pt.bratevex.siges.entities.ruo.funcionario.relatorio;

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
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.UnsupportedDataSetFeature;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.netpa.config.NetpaConfiguration;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;

public abstract class AbstractListaRUOs extends AbstractManutencaoRUO {
  
  protected static final String    ORIGEM_FICHEIRO       = "FICHEIRO";
  protected static final String    ORIGEM_PREENCHIMENTO  = "PREENCHIMENTO";
  /**
   * Used as the default value of origemFilter and as the first entry returned by
   * getOrigemOptionsFilter.
   */
  private static final String      ORIGEM_TODAS          = "TODAS";
  
  /**
   * Sentinel institution code for the "all institutions" combo entry. When codInstituic equals it,
   * the grid adds no institution filter.
   */
  protected static Long            MODELO_GERAL_ID       = -2L;
  protected static String          PARAM_CODE_DISCIP     = "codeDiscip";
  protected static String          PARAM_OPERACAO        = "operacao";
  
  @InjectParameterErrors
  protected ParameterErrors        parameterErrors;
  
  @InjectMessages
  protected Map<String, String>    messages;

  @Inject
  protected IRulesManager          rulesManager;
  
  @Parameter(linkToForm = "searchForm")
  protected Long                   codInstituic;

  @Parameter
  protected Long						codeInstituic;

  @Parameter(linkToForm="filterForm", defaultValue=ORIGEM_TODAS)
  protected String                 origemFilter;

  @Parameter(linkToForm="filterForm")
  protected String                 estadoFilter;
  
  /**
   * Kept in session scope, so the chosen year carries over between requests. The value -1 means no
   * year filter.
   */
  @Parameter(linkToForm = "filterForm", scope = ParameterScope.SESSION)
  protected Long                   anoCivilFilter;
  
  /**
   * Filled on the first getInstituic call and returned unchanged after that, so later calls never
   * query again.
   */
  private JSONResponseComboBox     comboInstituicoesCache    = null;
  
  private SIGESRules               sigesRules;

  
  protected abstract void addCustomCalcFields(JSONResponseDataSetGrid<RelatorioUnidadeOrganica> jsonResponse) throws Exception;

  protected abstract void addCustomFilters(JSONResponseDataSetGrid<RelatorioUnidadeOrganica> jsonResponse) throws UnsupportedDataSetFeature, DataSetException;

  @Execute
  public void execute() throws Exception {
    // Each execution first releases the locks held by the current user, through the subclass hook.
    removeLockersByUser();
  }
  
  public abstract  Map<Character, String> getCustomEstados();
  public List<Option<String>> getEstadosOptionsFilter() {
    List<Option<String>>    result  = new ArrayList<Option<String>>();
    result.add(new Option("TODOS", messages.get("todas")));
    for (Map.Entry<Character, String> entry : getCustomEstados().entrySet()) {
      result.add(new Option(entry.getKey().toString(), entry.getValue()));
    }
    return result;
  }
  
  @OnAJAX("getInstituic")
  public IJSONResponse getInstituic() throws Exception {
    if (comboInstituicoesCache == null) {
      Query<TableInstituic> query = null;
      // With multi-institution mode active and a user who is not a docente, only the institutions
      // from the user's preferences are offered. Otherwise every institution is offered.
      if (NetpaConfiguration.getInstance().getMultiInstituicaoActiva() && !(NetpaUserPreferences.getUserPreferences(context).isDocente())) {
          query = (Query<TableInstituic>) getSIGESRules().getInstituicoes(NetpaUserPreferences.getUserPreferences(context).getInstituicoesFuncionario()).getResult();                  
      } else { 
          query = (Query<TableInstituic>) getSIGESRules().getInstituicoes().getResult();
      }      
      
      comboInstituicoesCache = new JSONResponseComboBox("instituic", context);
      List<TableInstituic>    instituicoes  = query.asList();
      // Inserted at index 0 so the -2 "all" entry shows first in the combo. This needs asList to
      // return a modifiable list.
      instituicoes.add(0, new TableInstituic(MODELO_GERAL_ID, messages.get("TODAS_INSTIUICAO")));
      // The combo value comes from codeInstituic and the label from descInstituic.
      comboInstituicoesCache.setRecords(instituicoes, "codeInstituic", "descInstituic");
    }
    return comboInstituicoesCache;
  }
  
  public abstract String getLockStatus(Long idRelatorio, Long codInstituic) throws Exception;

  public List<Option<String>> getOrigemOptionsFilter() {
    List<Option<String>>    result  = new ArrayList<Option<String>>();
    result.add(new Option(ORIGEM_TODAS, messages.get("origemTodas")));
    result.add(new Option(ORIGEM_FICHEIRO, messages.get("origemFicheiro")));
    result.add(new Option(ORIGEM_PREENCHIMENTO, messages.get("origemPreenchimento")));
    return result;
  }

  @OnAJAX("relatoriosUnidadeOrganica")
  public IJSONResponse getRelatoriosUnidadeOrganica() throws Exception {    
    String[]  fields =
        {
            "id",
            "anoCivil",
            RelatorioUnidadeOrganica.FK().tableInstituic().CODEINSTITUIC(),
            RelatorioUnidadeOrganica.FK().tableInstituic().DESCINSTITUIC() };
    JSONResponseDataSetGrid<RelatorioUnidadeOrganica> jsonResponse = new JSONResponseDataSetGrid<RelatorioUnidadeOrganica>((IDataSet<RelatorioUnidadeOrganica>) siges.getRUO()
        .getRelatorioUnidadeOrganicaDataSet(), fields);
    // A left outer join keeps reports that have no matching institution row in the grid.
    jsonResponse.addJoin(RelatorioUnidadeOrganica.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
    
    // A null codInstituic or -2 adds no filter. A value of 5 adds CODEINSTITUIC EQUALS "5".
    if (codInstituic != null && !MODELO_GERAL_ID.equals(codInstituic)) {
      jsonResponse.addFilter(new Filter(RelatorioUnidadeOrganica.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS, codInstituic.toString()));
    }
    // Calculated fields are added before the year filter and the subclass filters.
    addCustomCalcFields(jsonResponse);
    // The check is made on the string form, so -1 skips the filter. For example, 2020 adds
    // anoCivil EQUALS "2020".
    if (anoCivilFilter != null && !("-1".equals(anoCivilFilter.toString()))) {
      jsonResponse.addFilter(new Filter("anoCivil", FilterType.EQUALS, anoCivilFilter.toString()));
    }
    addCustomFilters(jsonResponse);
    // Runs last, so it sees the response with every join, field and filter already added.
    handleRestActions(jsonResponse);

    return jsonResponse;
  }
  
  /**
   * Created from siges on first call and cached in the field for every later call.
   */
  protected SIGESRules getSIGESRules() throws Exception {
    if (sigesRules == null) {
        sigesRules = SIGESRules.getInstance(siges);
    }
    return sigesRules;
  }

  /**
   * Does nothing by default. Subclasses may override it to act on the fully built grid response.
   */
  protected void handleRestActions(JSONResponseDataSetGrid<RelatorioUnidadeOrganica> jsonResponse) {
  }

  protected abstract void removeLockersByUser() throws NetpaUserPreferencesException, Exception;

}
