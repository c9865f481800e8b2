/*
 * Holds the data for one in-memory RAC lock: the academic year, institution and course that
 * identify what is locked, the employee, name and session holding it, and two millisecond
 * timestamps. The three identifying codes are final; the holder and times can change.
 */
package pt.bratevex.siges.rac.locker;

/**
 *
 * Classe com os dados a persistir no lockerpool em memória
 *
 *
 */
public class RACLockerData {

    private final Long codeCurso;
    private final Long codeInstituicao;
    private final String codeLectivo;
    /**
     * Can be changed through either setCodeFuncionario or setCodFuncionario; both write this same
     * field.
     */
    private Long codeFuncionario;
    private String nameFuncionario;
    private String sessionId;
    private long timeLastAction;
	private long timeOfCreation;

    /**
     * Both timestamps start from the same System.currentTimeMillis() reading, so a fresh lock has
     * equal creation and last-action times.
     */
    public RACLockerData(String codeLectivo, Long codeInstituicao, Long codeFuncionario, String sessionId,
    		String nameFuncionario, Long codeCurso) {

        this.codeLectivo = codeLectivo;
        this.codeInstituicao = codeInstituicao;
        this.codeFuncionario = codeFuncionario;
        this.nameFuncionario = nameFuncionario;
        this.codeCurso = codeCurso;
        this.timeOfCreation = System.currentTimeMillis();
        this.timeLastAction = timeOfCreation;
        this.sessionId = sessionId;

    }

    public Long getCodeCurso() {
        return codeCurso;
    }

    /**
     * Obter o funcionário que está associado a criação do locker
     *
     * @return
     */
    public Long getCodeFuncionario() {
        return codeFuncionario;
    }

    public void setCodeFuncionario(Long codeFuncionario) {
        this.codeFuncionario = codeFuncionario;
    }

    public Long getCodeInstituicao() {
        return codeInstituicao;
    }

    public String getCodeLectivo() {
        return codeLectivo;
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

    /**
     * Creation time is set once by the constructor; overwriting it shifts when RACLockerPool
     * treats the lock as expired, since expiry there is measured from creation, not from the last
     * action.
     */
    public void setTimeOfCreation(long timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
    }

	public void setCodFuncionario(Long codFuncionario) {
		this.codeFuncionario = codFuncionario;
	}
}
