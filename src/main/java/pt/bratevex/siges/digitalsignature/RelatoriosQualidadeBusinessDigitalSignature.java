/*
 * Describes the business digital signature for the quality-reports application. It returns the
 * fixed ID constant, the application label "Relatórios de Qualidade" and a matching display name
 * through its base-class overrides.
 */
package pt.bratevex.siges.digitalsignature;

import pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business.AbstractBusinessDigitalSignature;

public class RelatoriosQualidadeBusinessDigitalSignature extends
		AbstractBusinessDigitalSignature {
	
	public static final String ID = "RELATORIOSQUALIDADE-Accreditation";

	@Override
	public String getApplication() throws Exception {
		return "Relatórios de Qualidade";
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "Assinatura Relatórios de Qualidade";
	}

}
