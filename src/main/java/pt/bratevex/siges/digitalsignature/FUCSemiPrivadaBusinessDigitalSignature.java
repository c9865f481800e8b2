/*
 * Describes the semi-private business digital signature for the FUC Net application. It returns
 * the fixed ID constant, the application label and the display name "Assinatura Semi-privada"
 * through its base-class overrides.
 */
package pt.bratevex.siges.digitalsignature;

import pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business.AbstractBusinessDigitalSignature;

public class FUCSemiPrivadaBusinessDigitalSignature extends
		AbstractBusinessDigitalSignature {

	public static final String ID = "FUC-Semi-Privada-Accreditation";

	@Override
	public String getApplication() throws Exception {
		return "FUC Net";
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "Assinatura Semi-privada";
	}

}
