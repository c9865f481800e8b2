// Stand-in for the survey system: its data service (bound in IoC by ComQuestIoCModule).
package pt.bratevex.comquest.model;

import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.model.dataset.IDataSet;

public interface IComQuestService {

	/** @return the surveys */
	IDataSet<Survey> getSurveyDataSet();

	/** @return the survey instances (used by ComQuestSIGESAPI) */
	IDataSet<SurveyInstance> getSurveyInstanceDataSet();
}
