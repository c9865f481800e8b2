/*
 * Holds one lock entry for RAILockerPool: the holder's employee code and name, the holder's
 * session, the civil year it covers, and when it was created and last touched.
 */
package pt.bratevex.siges.rai.locker;

public class RAILockerData {

	
	/**
	 * Final because the pool derives the map key from this value when the entry is stored;
	 * changing it later would leave the entry under the key of another year.
	 */
	private final Long anoCivil;
	private Long codeFuncionario;
	private String nameFuncionario;
	private String sessionId;
	private long timeLastAction;
	private long timeOfCreation;
	
	public RAILockerData(Long codigoFuncionario, String sessionID, String nomeFuncionario, Long anoCivil) {
		this.codeFuncionario = codigoFuncionario;
		this.nameFuncionario = nomeFuncionario;
		this.anoCivil = anoCivil;
		this.timeOfCreation = System.currentTimeMillis();
		// A new entry starts with its last action equal to its creation time.
		this.timeLastAction = this.timeOfCreation;
		this.sessionId = sessionID;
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
	 * Sets the same field as setCodeFuncionario.
	 */
	public void setCodFuncionario(Long codFuncionario) {
		this.codeFuncionario = codFuncionario;
	}

	
	
}
