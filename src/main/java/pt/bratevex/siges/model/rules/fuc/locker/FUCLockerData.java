package pt.bratevex.siges.model.rules.fuc.locker;

/**
 * Data of one FUC edit lock, kept in the in-memory FUCLockerPool. The seven key parts (year,
 * institution, curricular unit, course, plan, branch, period) are final: changing them would leave
 * the entry under a stale key.
 */
public class FUCLockerData {

	private final String codeLectivo;
	private final Long codeInstituic;
	private final Long codeDiscip;
	private final Long codeCurso;
	private final Long codePlano;
	private final Long codeRamo;
	private final String codePeriodo;

	private Long codeFuncionario;
	private String nameFuncionario;
	private String sessionId;
	private long timeLastAction;
	private long timeOfCreation;

	public FUCLockerData(String codeLectivo, Long codeInstituic, Long codeDiscip, Long codeFuncionario, Long codeCurso, Long codePlano,
			Long codeRamo, String codePeriodo, String sessionId, String nameFuncionario) {

		this.codeLectivo = codeLectivo;
		this.codeInstituic = codeInstituic;
		this.codeDiscip = codeDiscip;
		this.codeCurso = codeCurso;
		this.codePlano = codePlano;
		this.codeRamo = codeRamo;
		this.codePeriodo = codePeriodo;
		this.codeFuncionario = codeFuncionario;
		this.sessionId = sessionId;
		this.nameFuncionario = nameFuncionario;
		// Expiry in FUCLockerPool counts from the creation time.
		this.timeOfCreation = System.currentTimeMillis();
		this.timeLastAction = timeOfCreation;
	}

	public String getCodeLectivo() {
		return codeLectivo;
	}

	public Long getCodeInstituic() {
		return codeInstituic;
	}

	public Long getCodeDiscip() {
		return codeDiscip;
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

	public String getCodePeriodo() {
		return codePeriodo;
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
