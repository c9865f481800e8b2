/*
 * Holds one lock on an institution's civil-year data: the employee holding it, that employee's
 * name, the holder's session, and when the lock was created and last touched. RAPLockerPool stores
 * each instance under a key built from institution and year, so those two fields are final while
 * the holder, session and times can change.
 */
package pt.bratevex.siges.rap.locker;

public class RAPLockerData {

	private final Long	 	codeInstituicao;
	private Long 			codeFuncionario;
	private String			nameFuncionario;
	private String			sessionId;
	private long			timeLastAction;
	private long			timeOfCreation;
	private final Long 		anoCivil;
	
	/**
	 * Note the argument order: sessionId comes before nameFuncionario. The creation time and the
	 * last-action time both start at the same current millisecond value.
	 */
	public RAPLockerData(Long codeInstituicao, Long codeFuncionario, String sessionId, String nameFuncionario, Long anoCivil) {
		
		this.codeInstituicao = codeInstituicao;
		this.codeFuncionario = codeFuncionario;
		this.nameFuncionario = nameFuncionario;
		this.anoCivil = anoCivil;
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
