package pt.bratevex.siges.rac.locker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * RACLockerPool mantem os lockers por curso, instituicao e lectivo.<br>
 * Mantendo assim um pool de Lockers.<br>
 * Por cada locker irá estar disponivel o Id da sessao, tempo em que foi criado e o codigo do funcionario que tem o
 * lock.<br>
 * <br>
 * <b>Regras:</b><br>
 * <ul>
 * <li>Por cada curso e ano lectivo e se for Colegios instituicao, so pode existir um locker activo.</li>
 * <li>Se tiver um locker activo fast failure;</li>
 * <li>Se tiver um locker e o tempo em que foi criado for superior ao max tempo, eliminamos esse locker, criando um novo;
 * </li>
 * </ul>
 *
 *
 */
public class RACLockerPool {

    /**
     * These are the results of validateLock. A null result means the caller may proceed.
     */
    public static String LOCKED_BY_ANOTHER_USER = "LOCKED_BY_ANOTHER_USER";
	public static String LOCKED_BY_USER = "LOCKED_BY_USER";
    public static String NO_LOCK = "NO_LOCK";

    /**
     * 300000 ms is 5 minutes. lockerExists and isValidLocker measure it from timeOfCreation, not
     * timeLastAction.
     */
    private static long LOCKER_MAX_INNACTIVITY = 300000;	//300000 MS = 5 m
    /**
     * A single map shared by all sessions, keyed by getLockerKey.
     */
    private static HashMap<String, RACLockerData> lockerPool = null;

    static {
        if (lockerPool == null) {
            synchronized (RACLockerPool.class) {
                if (lockerPool == null) {
                    lockerPool = new HashMap<String, RACLockerData>();
                }
            }
        }
    }

	// @formatter:off
    /**
     * Obter o ID do Locker associado a combinacao do ano lectivo, ins e curso.<br>
     *
     * Utilizacao:
     * 		RACLockerPool.getLockerKey(codeLectivo, codeInstituicao, codeCurso)
     *
     * Nota: utilizacao se por motivos desconhecidos falhou a remocao do locker corretamente. Nao fazer o clean do pool
     * e verificar sempre se existe esse lockerkey.
     *
     * @return
     */
    // @formatter:on
    public static String getLockerKey(String codeLectivo, Long codeInstituicao, Long codeCurso) {

        // Example: lectivo "A", instituição 7, curso 12 gives "A_7_12". A null instituição gives
        // "A_geral_12".
        return codeLectivo + "_" + (codeInstituicao != null ? codeInstituicao : "geral") + "_" + codeCurso;
    }

    public static synchronized RACLockerData getLockerData(String codeLectivo, Long codeInstituicao, Long codeCurso) {

        // Returns null when the key is absent. Expiry is not checked here.
        if (hasLockerData(getLockerKey(codeLectivo, codeInstituicao, codeCurso))) {
            return lockerPool.get(getLockerKey(codeLectivo, codeInstituicao, codeCurso));
        }

        return null;
    }

    // @formatter:off
    /**
     * Obtem o tempo de criacao do locker
     *
     * Utilizacao:
     *     RACLockerPool.getLockerTimeOfCreation(codeLectivo, codeInstituicao, codeCurso)
     *
     * @return
     */
    // @formatter:on
    public static long getLockerTimeOfCreation(String codeLectivo, Long codeInstituicao, Long codeCurso) {

        RACLockerData lockerData = getLockerData(codeLectivo, codeInstituicao, codeCurso);

        if (lockerData != null) {
            return lockerData.getTimeOfCreation();
        }

        // Returns 0 when there is no locker, so callers cannot tell that apart from a real time.
        return 0L;
    }

    // @formatter:off
    /**
     * Obter o funcionário que está associado a criação do locker
     *
     * Utilização:
     *     RACLockerPool.getLockerUser(codeLectivo, codeInstituicao, codeCurso)
     *
     *
     *
     * @return
     */
    // @formatter:on
    public static Long getLockerUser(String codeLectivo, Long codeInstituicao, Long codeCurso) {

        RACLockerData lockerData = getLockerData(codeLectivo, codeInstituicao, codeCurso);

        if (lockerData != null) {
            return lockerData.getCodeFuncionario();
        }

        // Returns null both when there is no locker and when the locker holds no funcionário.
        return null;
    }

    // @formatter:off
    /**
     * Verifica se esta chave existe em pool
     *
     * Utilizacao:
     * 		RACLockerPool.hasLockerData(RACLockerPool.getLockerKey(codeLectivo, codeInstituicao, codeCurso))
     *
     * @param lockerKey
     * @return
     */
    // @formatter:on
    public static synchronized boolean hasLockerData(String lockerKey) {

        return lockerPool.containsKey(lockerKey) ? true : false;
    }

    /**
     * Valida se o locker e valido<br>
     *
     * @return <b>true</b> - locker nao expirado e pertencente a outra sessao
     */
    public static boolean isValidLocker(String codeLectivo, Long codeInstituicao, Long codeCurso,
            IDIFSession session) {

        // Precondition: a locker must exist for this key, because lockerData is dereferenced
        // without a check.
        RACLockerData lockerData = getLockerData(codeLectivo, codeInstituicao, codeCurso);

        // True only when the locker is at most 5 minutes old and belongs to a different session
        // than the given one.
        return (lockerData.getTimeOfCreation() >= (System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY))
                && !session.getSessionID().equals(lockerData.getSessionId());
    }

    // @formatter:off
    /**
     * Existe este locker para aquele curso, ano lectivo e instituicao?
     *
     * Utilizacao:
     * 		RACLockerPool.lockerExists(codeLectivo, codeInstituicao, codeCurso)
     *
     * Nota: caso exista e tenha expirado, e removido.
     *
     * @param codeLectivo
     * @param codeInstituicao
     * @param codeCurso
     *
     * @return
     */
    // @formatter:on
    public static synchronized boolean lockerExists(String codeLectivo, Long codeInstituicao, Long codeCurso) {

        RACLockerData lockerData = getLockerData(codeLectivo, codeInstituicao, codeCurso);

        if (lockerData != null) {
            // An expired locker (strictly older than 5 minutes) is removed here, so this check
            // changes the pool.
            if (lockerData.getTimeOfCreation() < (System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY)) {
                removeLocker(codeLectivo, codeInstituicao, codeCurso);
                return false;
            }

            return true;
        }

        return false;
    }

    // @formatter:off
    /**
     * Criamos ou fazemos overriding de um locker para este curso, ins e ano lectivo
     *
     * Utilizacao:
     * 		RACLockerPool.createOrUpdateLocker(locker)
     *
     * NOTA: Existe a possibilidade de ja existir um locker, por este motivo caso exista um locker por cima e simplesmente
     * efectuado overriding.
     *
     * @param lockerData -> Objecto de informacao do locker
     *
     */
    // @formatter:on
    public static synchronized void createOrUpdateLocker(RACLockerData lockerData) {

        // The key is built from the data itself, and any existing entry for that key is replaced
        // whatever its owner.
        lockerPool.put(getLockerKey(lockerData.getCodeLectivo(), lockerData.getCodeInstituicao(),
                lockerData.getCodeCurso()), lockerData);
    }

    // @formatter:off
    /**
     * Removemos um locker
     *
     * Utilizacao:
     * 		RACLockerPool.removeLocker(codeLectivo, codeInstituicao, codeCurso)
     *
     * @param codeLectivo
     * @param codeInstituicao
     * @param codeCurso
     *
     */
    // @formatter:on
    public static synchronized void removeLocker(String codeLectivo, Long codeInstituicao, Long codeCurso) {

        // Removing an absent key does nothing.
        if (hasLockerData(getLockerKey(codeLectivo, codeInstituicao, codeCurso))) {
            lockerPool.remove(getLockerKey(codeLectivo, codeInstituicao, codeCurso));
        }
    }

    // @formatter:off
    /**
     * Removemos todos os lockers de uma pessoa na sessao indicada que ainda não tenham sido eliminados ao fechar a
     * janela, por falha de conectividade, por crash do browser, ou por qualquer outra razão.
     *
     * @param codFuncionario
     * @param sessionId
     *
     */
    // @formatter:on
	public static synchronized void removeLockersByUser(Long codFuncionario, String sessionId) {

		// Keys are collected first and removed afterwards. Removing from a HashMap while iterating
		// its entrySet throws ConcurrentModificationException.
		List<String> keysToDelete = new ArrayList<>();

		for (Map.Entry<String, RACLockerData> entrySet : lockerPool.entrySet()) {
			// Both the funcionário and the session must match, so the same person's lockers in
			// other sessions are kept.
			if (entrySet.getValue().getCodeFuncionario().equals(codFuncionario)
					&& sessionId.equals(entrySet.getValue().getSessionId())) {
				keysToDelete.add(entrySet.getKey());
			}
		}

		for (String key : keysToDelete) {
			lockerPool.remove(key);

		}
	}

    // @formatter:off
    /**
     * Actualizar a ultima data em que foi efectuada uma operacao sobre o locker.
     *
     * Utilizacao:
     * 		RACLockerPool.updateLockerLastAction(codeLectivo, codeInstituicao, codeCurso)
     * @param codeLectivo
     * @param codeInstituicao
     * @param codeCurso
     */
    // @formatter:on
    public static void updateLockerLastAction(String codeLectivo, Long codeInstituicao, Long codeCurso) {
        RACLockerData lockerData = getLockerData(codeLectivo, codeInstituicao, codeCurso);
        if (lockerData != null) {
            // Only timeLastAction changes here. The expiry checks in this class read
            // timeOfCreation.
            lockerData.setTimeLastAction(System.currentTimeMillis());
        }
    }

    // @formatter:off
    /**
     *
     * Verifica se existe algum Locker para aquele curso, ano lectivo e insitituicao e se esta bloqueado por outra pessoa do
     * curso<br>
     * Caso existam Lockers inativos, faz clean dos mesmos lockers.
     *
     * Utilizacao:
     * 		RACLockerPool.validateLock(codeLectivo, codeInstituicao, codeFuncionario, codeCurso, currentSessionId)
     *
     * @param codeLectivo
     * @param codeInstituicao
     * @return null > nao existe bloqueio no RACLockerPool para esta instituicao, curso ano lectivo, ou o bloqueio e da
     *         propria sessao; LOCKED_BY_USER > Bloqueio efectuado pelo proprio utilizador noutra sessao;
     *         LOCKED_BY_ANOTHER_USER > Bloqueio efectuado por outro utilizador
     * @throws HibernateException
     */
    // @formatter:on

    public static synchronized String validateLock(String codeLectivo, Long codeInstituicao, Long codeFuncionario, Long codeCurso,
            String currentSessionId) throws HibernateException {

        // null is the result for "no lock" and for "own lock in this same session".
        String result = null;

        // lockerExists runs first so that an expired locker is removed and treated as no lock.
        if (lockerExists(codeLectivo, codeInstituicao, codeCurso)) {
            RACLockerData lockerData = getLockerData(codeLectivo, codeInstituicao, codeCurso);

            // The same funcionário in the same session gives null. The same funcionário in another
            // session gives LOCKED_BY_USER. Any other funcionário gives LOCKED_BY_ANOTHER_USER.
            if (lockerData.getCodeFuncionario().equals(codeFuncionario)) {
                if (!currentSessionId.equals(lockerData.getSessionId()))
                    result = LOCKED_BY_USER;
            } else {
                result = LOCKED_BY_ANOTHER_USER;
            }

        }

        return result;

    }

}
