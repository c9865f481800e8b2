package pt.bratevex.siges.rgpd;

import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.siges.model.data.csp.Individuo;

/**
 * Personal data the person has agreed to be used.
 */
public class ConsentsSIGES {

	private ConsentsSIGES()
	{}

	/**
	 * @return the e-mail of the person (CSP.T_INDIVIDUO.EMAIL), or null when there is no person or no e-mail
	 */
	public static String getAllowedEmailForIndividuo(Individuo individuo) throws RGPDException
	{
		if (individuo == null)
			return null;

		try {
			String email = individuo.getEmail();

			return email == null || email.trim().isEmpty() ? null : email.trim();
		} catch (RuntimeException e) {
			throw new RGPDException("Cannot read the e-mail of person " + individuo.getIdIndividuo() + ": " + e.getMessage(), e);
		}
	}
}
