// Stand-in for the survey system: one survey instance of a lecturer, with the link to answer it.
package pt.bratevex.comquest.business.rules;

import pt.bratevex.comquest.model.data.SurveyInstance;

public class PendingSurvey {

	private final String fillURLNoAuthentication;

	private final SurveyInstance surveyInstance;

	public PendingSurvey(SurveyInstance surveyInstance, String fillURLNoAuthentication)
	{
		this.surveyInstance = surveyInstance;
		this.fillURLNoAuthentication = fillURLNoAuthentication;
	}

	/** @return the link that opens the instance in the survey system without signing in */
	public String getFillURLNoAuthentication()
	{
		return fillURLNoAuthentication;
	}

	public SurveyInstance getSurveyInstance()
	{
		return surveyInstance;
	}
}
