/*
 * Describes the public business digital signature for the FUC Net application. It returns the
 * fixed ID constant, the application label and the display name "Assinatura Pública" through its
 * base-class overrides.
 */
package pt.bratevex.siges.digitalsignature;

import pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business.AbstractBusinessDigitalSignature;

public class FUCPublicaBusinessDigitalSignature extends
		AbstractBusinessDigitalSignature {
	
	public static final String ID = "FUC-Publica-Accreditation";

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
		return "Assinatura Pública";
	}

}
