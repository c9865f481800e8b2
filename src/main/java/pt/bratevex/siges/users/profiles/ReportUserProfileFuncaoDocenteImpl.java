package pt.bratevex.siges.users.profiles;

import pt.bratevex.dif.reporting.engine.AbstractReportUserProfile;

/**
 * Report-area access profile of the lecturers holding a teaching function (web_csd profile linked to a TableFuncaoDoc).
 */
public class ReportUserProfileFuncaoDocenteImpl extends AbstractReportUserProfile {

	private final Long codeFuncaoDoc;

	public ReportUserProfileFuncaoDocenteImpl(Long codeFuncaoDoc) {
		super();
		this.codeFuncaoDoc = codeFuncaoDoc;
	}

	public Long getCodeFuncaoDoc() {
		return codeFuncaoDoc;
	}
}
