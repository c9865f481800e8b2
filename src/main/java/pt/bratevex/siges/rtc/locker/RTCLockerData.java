/*
 * Holds one lock entry for a report: the institution and calendar year it covers, the owning
 * employee and their name, the session that holds it, and two millisecond timestamps taken from
 * System.currentTimeMillis.
 */
package pt.bratevex.siges.rtc.locker;

/**
 * Lock information for a report: owner user, session and timestamps
 */
public class RTCLockerData {

	/**
	 * Final, as is codeInstituicao: the institution and year a lock covers cannot change after
	 * construction.
	 */
	private final Long anoCivil;
	private Long codeFuncionario;
	private final Long codeInstituicao;
	private String nameFuncionario;
	private String sessionId;
	private long timeLastAction;
	private long timeOfCreation;

	public RTCLockerData(Long codeInstituicao, Long codeFuncionario, String sessionId, String nameFuncionario, Long anoCivil) {
		this.codeInstituicao = codeInstituicao;
		this.codeFuncionario = codeFuncionario;
		this.nameFuncionario = nameFuncionario;
		this.anoCivil = anoCivil;
		// Both timestamps start at the same instant, so a new lock reads as just used until
		// setTimeLastAction is called.
		timeOfCreation = System.currentTimeMillis();
		timeLastAction = timeOfCreation;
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
	 * Writes the same field as setCodeFuncionario, so either setter changes the lock owner.
	 */
	public void setCodFuncionario(Long codFuncionario) {
		this.codeFuncionario = codFuncionario;
	}
}
