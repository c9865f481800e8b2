/*
 * One entry in RUOLockerPool: the employee and session that hold the lock on an institution's RUO
 * for a calendar year. It also keeps the creation and last-action times in epoch milliseconds.
 */
package pt.bratevex.siges.ruo.locker;

public class RUOLockerData {

	/**
	 * Institution and year are final because RUOLockerPool builds the map key from them, which
	 * keeps a stored entry's key stable.
	 */
	private final Long anoCivil;
	private final Long codeInstituicao;
	private Long codeFuncionario;
	private String nameFuncionario;
	private String sessionId;
	private long timeLastAction;
	private long timeOfCreation;

	public RUOLockerData(Long codeInstituicao, Long codeFuncionario, String sessionId, String nameFuncionario, Long anoCivil) {
		this.codeInstituicao = codeInstituicao;
		this.codeFuncionario = codeFuncionario;
		this.nameFuncionario = nameFuncionario;
		this.anoCivil = anoCivil;
		// Both timestamps start at the same instant. Pool expiry reads timeOfCreation, so later
		// updates to timeLastAction do not extend the lock.
		this.timeOfCreation = System.currentTimeMillis();
		this.timeLastAction = this.timeOfCreation;
		this.sessionId = sessionId;
	}

	public Long getAnoCivil() {
		return anoCivil;
	}

	public Long getCodeFuncionario() {
		return codeFuncionario;
	}

	public void setCodeFuncionario(Long codeFuncionario) {
		this.codeFuncionario = codeFuncionario;
	}

	public Long getCodeInstituicao() {
		return codeInstituicao;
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

	/**
	 * Writes the same field as setCodeFuncionario.
	 */
	public void setCodFuncionario(Long codFuncionario) {
		this.codeFuncionario = codFuncionario;
	}

}
