package pt.bratevex.siges.model.rules.csd.uc;

/**
 * The course a lecturer coordinates (school year and course), used to pre-fill the filters of the lists.
 */
public class DocenteCoordenacaoContext {

	private String codeLectivo;

	private Long codeCurso;

	public DocenteCoordenacaoContext() {}

	public DocenteCoordenacaoContext(String codeLectivo, Long codeCurso) {
		this.codeLectivo = codeLectivo;
		this.codeCurso = codeCurso;
	}

	public String getCodeLectivo() {
		return codeLectivo;
	}

	public void setCodeLectivo(String codeLectivo) {
		this.codeLectivo = codeLectivo;
	}

	public Long getCodeCurso() {
		return codeCurso;
	}

	public void setCodeCurso(Long codeCurso) {
		this.codeCurso = codeCurso;
	}
}
