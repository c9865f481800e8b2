// Stand-in for the survey system: a lecturer's instances of one survey and how many are still unanswered.
package pt.bratevex.comquest.business.rules;

import java.util.ArrayList;
import java.util.List;

public class PendingSurveyStatus {

	private final List<PendingSurvey> surveysForTheGivenUser = new ArrayList<PendingSurvey>();

	private long totalPendingInstances;

	/**
	 * Adds one instance; it counts as pending unless its response is valid ('Y').
	 */
	public void add(PendingSurvey pendingSurvey)
	{
		surveysForTheGivenUser.add(pendingSurvey);
		Character valid = pendingSurvey.getSurveyInstance().getIsValidResponse();
		if (valid == null || valid.charValue() != 'Y')
			totalPendingInstances++;
	}

	public List<PendingSurvey> getSurveysForTheGivenUser()
	{
		return surveysForTheGivenUser;
	}

	public boolean hasSurveysOfTheGivenUser()
	{
		return !surveysForTheGivenUser.isEmpty();
	}

	public Long getTotalInstances()
	{
		return Long.valueOf(surveysForTheGivenUser.size());
	}

	public Long getTotalPendingInstances()
	{
		return Long.valueOf(totalPendingInstances);
	}

	/** @return true while some instance has no valid response */
	public boolean isPending()
	{
		return totalPendingInstances > 0;
	}
}
