package pt.bratevex.siges.users.profiles;

import pt.bratevex.dif.reporting.engine.AbstractReportUserProfile;

/**
 * Report-area access profile of one staff member (web_csd profile linked to a funcionario).
 */
public class ReportUserProfileFuncionarioImpl extends AbstractReportUserProfile {

	private final Long codeFuncionario;

	public ReportUserProfileFuncionarioImpl(Long codeFuncionario) {
		super();
		this.codeFuncionario = codeFuncionario;
	}

	public Long getCodeFuncionario() {
		return codeFuncionario;
	}
}
