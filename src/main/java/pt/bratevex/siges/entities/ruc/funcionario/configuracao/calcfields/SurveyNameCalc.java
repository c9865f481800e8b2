/*
 * Grid calculated column that shows the survey title for each survey configuration row.
 * prepareData must run before getValue for the rows shown: it gathers every row's surveyId,
 * queries the survey data set once for those ids, limited to the configured account when one is
 * set, and caches id to title. getValue then only reads that cache, and rows with no cached title
 * get an empty string.
 */
package pt.bratevex.siges.entities.ruc.funcionario.configuracao.calcfields;

import java.util.HashMap;
import java.util.List;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.siges.entities.config.NetpaComQuestIntegrationConfiguration;
import pt.bratevex.siges.model.data.ruc.SurveysConfiguracao;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class SurveyNameCalc extends AbstractCalcField {

  private IComQuestService                   comquest;

  private NetpaComQuestIntegrationConfiguration configuration;

  /**
   * Filled by prepareData and never cleared, so titles from earlier calls stay available.
   */
  private HashMap<String, String> inqueritosComquest = new HashMap<String, String>();

  public SurveyNameCalc(IComQuestService comquest, NetpaComQuestIntegrationConfiguration configuration) {
    this.comquest = comquest;
    this.configuration = configuration;
  }

  @Override
  public String getOrderByField() {
    return null;
  }

  @Override
  public String getValue(Object record, String calcFieldID) {
    SurveysConfiguracao surveyConfig = (SurveysConfiguracao) record;
    String nome = "";

    // The key is built with toString, matching how prepareData stores survey ids.
    String value = inqueritosComquest.get(surveyConfig.getSurveyId().toString());

    if (StringUtils.isNotBlank(value)) {
      nome = value;
    }

    return nome;
  }

  @Override
  public void prepareData(List<IBeanAttributes> results) {
    // An empty page skips the query entirely.
    if (!results.isEmpty()) {
      String surveysIds = "";
      for (IBeanAttributes attributes : results) {
        surveysIds += attributes.getAttributeAsString("surveyId") + ",";
      }

      if (StringUtils.isNotBlank(surveysIds)) {
        // Removes the trailing comma: ids 3 and 7 give "3,7," and then "3,7".
        surveysIds = surveysIds.substring(0, surveysIds.length() - 1);
      }
      
      try {
        
        Query<Survey> surveyQuery = comquest.getSurveyDataSet().query();
        
        if (configuration.getCodigoContaComQuest() != null) {
          surveyQuery.addFilter(new Filter(Survey.FK().account().ID(), FilterType.EQUALS, configuration.getCodigoContaComQuest().toString()));
        }
        
        surveyQuery.addFilter(new Filter("id", FilterType.IN, surveysIds));

        for (Survey survey : surveyQuery.asList()) {
          inqueritosComquest.put(survey.getId().toString(), survey.getTitle());
        }
      } catch (DataSetException e) {
        // On failure the cache is left unchanged, so affected rows show an empty name.
        DIFLogger.getLogger().info(e);
      }
    }
  }
}
