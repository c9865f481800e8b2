package pt.bratevex.siges.users.profiles;

import pt.bratevex.dif.reporting.engine.AbstractReportUserProfile;

/**
 * Report-area access profile of the regents of a curricular unit with a regency type (web_csd profile linked to a TableTipoRegencia).
 */
public class ReportUserProfileRegenciaImpl extends AbstractReportUserProfile {

	private final Long codeTipoRegencia;

	public ReportUserProfileRegenciaImpl(Long codeTipoRegencia) {
		super();
		this.codeTipoRegencia = codeTipoRegencia;
	}

	public Long getCodeTipoRegencia() {
		return codeTipoRegencia;
	}
}
