package pt.bratevex.siges.model.rules.csd.uc;

/**
 * The curricular unit a lecturer is working on (school year, period and discipline), used to pre-fill the
 * filters of the curricular unit lists.
 */
public class DocenteUCContext {

	private String codeLectivo;

	private String codePeriodo;

	private Long codeDiscip;

	public DocenteUCContext() {}

	public DocenteUCContext(String codeLectivo, String codePeriodo, Long codeDiscip) {
		this.codeLectivo = codeLectivo;
		this.codePeriodo = codePeriodo;
		this.codeDiscip = codeDiscip;
	}

	public String getCodeLectivo() {
		return codeLectivo;
	}

	public void setCodeLectivo(String codeLectivo) {
		this.codeLectivo = codeLectivo;
	}

	public String getCodePeriodo() {
		return codePeriodo;
	}

	public void setCodePeriodo(String codePeriodo) {
		this.codePeriodo = codePeriodo;
	}

	public Long getCodeDiscip() {
		return codeDiscip;
	}

	public void setCodeDiscip(Long codeDiscip) {
		this.codeDiscip = codeDiscip;
	}
}
