// Stand-in for the survey system: what SIGES asks of it (a lecturer's pending survey instances).
package pt.bratevex.comquest.business.implementations.siges;

import pt.bratevex.comquest.business.rules.PendingSurvey;
import pt.bratevex.comquest.business.rules.PendingSurveyStatus;
import pt.bratevex.comquest.model.ComQuestServiceImpl;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;

public class ComQuestSIGESAPI {

	private static IComQuestService getService()
	{
		IComQuestService service = null;
		try {
			service = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		}
		catch (RuntimeException e) {
			// no registry (or no binding): use the stand-in directly
		}
		return service != null ? service : new ComQuestServiceImpl();
	}

	/**
	 * The instances of survey <code>surveyId</code> addressed to lecturer <code>codeFuncionario</code> about curricular
	 * unit <code>codeDiscip</code> (and course <code>codeCurso</code> when given; any course when null). Each one's
	 * fill link is <code>comQuestURL + "/fill?instance=" + id</code>.
	 */
	public static PendingSurveyStatus getPendingSurveyInstances(Long surveyId, Long codeFuncionario, Long codeDiscip, Long codeCurso,
			String comQuestURL) throws DataSetException
	{
		PendingSurveyStatus result = new PendingSurveyStatus();

		if (surveyId == null || codeFuncionario == null || codeDiscip == null)
			return result;

		Query<SurveyInstance> query = getService().getSurveyInstanceDataSet().query();
		query.equals("surveyId", surveyId.toString());
		query.equals("codeFuncionario", codeFuncionario.toString());
		query.equals("codeDiscip", codeDiscip.toString());
		if (codeCurso != null)
			query.equals("codeCurso", codeCurso.toString());
		query.sortBy("id", SortMode.ASCENDING);

		String base = comQuestURL == null ? "" : comQuestURL.replaceAll("/+$", "");
		for (SurveyInstance instance: query.<SurveyInstance> asList())
			result.add(new PendingSurvey(instance, base + "/fill?instance=" + instance.getId()));

		return result;
	}
}
