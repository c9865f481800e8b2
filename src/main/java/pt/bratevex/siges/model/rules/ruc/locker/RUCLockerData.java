package pt.bratevex.siges.model.rules.ruc.locker;

/**
 * Data of one RUC edit lock, kept in the in-memory RUCLockerPool. The seven key parts (year,
 * institution, curricular unit, course, plan, branch, period) are final: changing them would leave
 * the entry under a stale key.
 */
public class RUCLockerData {

	private final String codeLectivo;
	private final Long codeInstituicao;
	private final Long codeDisciplina;
	private final Long codeCurso;
	private final Long codePlano;
	private final Long codeRamo;
	private final String codeDuracao;

	private Long codeFuncionario;
	private String nameFuncionario;
	private String sessionId;
	private long timeLastAction;
	private long timeOfCreation;

	public RUCLockerData(String codeLectivo, Long codeInstituicao, Long codeDisciplina, Long codeFuncionario, String sessionId,
			String nameFuncionario, Long codeCurso, Long codePlano, Long codeRamo, String codeDuracao) {

		this.codeLectivo = codeLectivo;
		this.codeInstituicao = codeInstituicao;
		this.codeDisciplina = codeDisciplina;
		this.codeCurso = codeCurso;
		this.codePlano = codePlano;
		this.codeRamo = codeRamo;
		this.codeDuracao = codeDuracao;
		this.codeFuncionario = codeFuncionario;
		this.nameFuncionario = nameFuncionario;
		this.sessionId = sessionId;
		// Expiry in RUCLockerPool counts from the creation time.
		this.timeOfCreation = System.currentTimeMillis();
		this.timeLastAction = timeOfCreation;
	}

	public String getCodeLectivo() {
		return codeLectivo;
	}

	public Long getCodeInstituicao() {
		return codeInstituicao;
	}

	public Long getCodeDisciplina() {
		return codeDisciplina;
	}

	public Long getCodeCurso() {
		return codeCurso;
	}

	public Long getCodePlano() {
		return codePlano;
	}

	public Long getCodeRamo() {
		return codeRamo;
	}

	public String getCodeDuracao() {
		return codeDuracao;
	}

	/**
	 * The employee who holds the lock.
	 */
	public Long getCodeFuncionario() {
		return codeFuncionario;
	}

	public void setCodeFuncionario(Long codeFuncionario) {
		this.codeFuncionario = codeFuncionario;
	}

	public String getNameFuncionario() {
		return nameFuncionario;
	}

	public void setNameFuncionario(String nameFuncionario) {
		this.nameFuncionario = nameFuncionario;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getTimeLastAction() {
		return timeLastAction;
	}

	public void setTimeLastAction(long timeLastAction) {
		this.timeLastAction = timeLastAction;
	}

	public long getTimeOfCreation() {
		return timeOfCreation;
	}

	public void setTimeOfCreation(long timeOfCreation) {
		this.timeOfCreation = timeOfCreation;
	}
}
