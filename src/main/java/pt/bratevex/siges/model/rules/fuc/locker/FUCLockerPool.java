package pt.bratevex.siges.model.rules.fuc.locker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;

/**
 * In-memory pool of the FUC edit locks, one per FUC key (year, institution, curricular unit,
 * course, plan, branch, period). A lock belongs to one employee in one session and expires five
 * minutes after it was created (or renewed by createOrUpdateLocker).
 */
public class FUCLockerPool {

	/**
	 * Results of validateLockFuc. A null result means the caller may proceed.
	 */
	public static String LOCKED_BY_ANOTHER_USER = "LOCKED_BY_ANOTHER_USER";
	public static String LOCKED_BY_USER = "LOCKED_BY_USER";
	public static String NO_LOCK = "NO_LOCK";

	/**
	 * 300000 ms = 5 minutes, counted from timeOfCreation.
	 */
	private static long LOCKER_MAX_INNACTIVITY = 300000;

	private static final Map<String, FUCLockerData> lockerPool = new HashMap<String, FUCLockerData>();

	/**
	 * Example: "202526_1_5001_100_1_0_S1"; a null institution gives "geral" in its place.
	 */
	public static String getLockerKey(String codeLectivo, Long codeInstituic, Long codeDiscip, Long codeCurso, Long codePlano,
			Long codeRamo, String codePeriodo) {
		return codeLectivo + "_" + (codeInstituic != null ? codeInstituic : "geral") + "_" + codeDiscip + "_" + codeCurso + "_"
				+ codePlano + "_" + codeRamo + "_" + codePeriodo;
	}

	/**
	 * The lock for this key, or null. Expiry is not checked here.
	 */
	public static synchronized FUCLockerData getLockerData(String codeLectivo, Long codeInstituic, Long codeDiscip, Long codeCurso,
			Long codePlano, Long codeRamo, String codePeriodo) {
		return lockerPool.get(getLockerKey(codeLectivo, codeInstituic, codeDiscip, codeCurso, codePlano, codeRamo, codePeriodo));
	}

	/**
	 * Creates the lock, or replaces whatever lock the same key held.
	 */
	public static synchronized void createOrUpdateLocker(FUCLockerData lockerData) {
		lockerPool.put(getLockerKey(lockerData.getCodeLectivo(), lockerData.getCodeInstituic(), lockerData.getCodeDiscip(),
				lockerData.getCodeCurso(), lockerData.getCodePlano(), lockerData.getCodeRamo(), lockerData.getCodePeriodo()), lockerData);
	}

	public static synchronized void removeLocker(String codeLectivo, Long codeInstituic, Long codeDiscip, Long codeCurso, Long codePlano,
			Long codeRamo, String codePeriodo) {
		lockerPool.remove(getLockerKey(codeLectivo, codeInstituic, codeDiscip, codeCurso, codePlano, codeRamo, codePeriodo));
	}

	/**
	 * Removes every lock of this employee in this session (window closed, logout, list reopened).
	 * Locks of the same employee in other sessions stay.
	 */
	public static synchronized void removeLockersByUser(Long codeFuncionario, String sessionId) {
		List<String> keysToDelete = new ArrayList<String>();

		for (Map.Entry<String, FUCLockerData> entry : lockerPool.entrySet()) {
			if (entry.getValue().getCodeFuncionario() != null && entry.getValue().getCodeFuncionario().equals(codeFuncionario)
					&& sessionId != null && sessionId.equals(entry.getValue().getSessionId())) {
				keysToDelete.add(entry.getKey());
			}
		}

		for (String key : keysToDelete) {
			lockerPool.remove(key);
		}
	}

	/**
	 * @return null when there is no (live) lock for the key or it is this employee's lock in this
	 *         session; LOCKED_BY_USER when this employee holds it in another session;
	 *         LOCKED_BY_ANOTHER_USER when another employee holds it. An expired lock is removed and
	 *         counts as no lock.
	 */
	public static synchronized String validateLockFuc(String codeLectivo, Long codeInstituic, Long codeDiscip, Long codeCurso,
			Long codePlano, Long codeRamo, String codePeriodo, Long codeFuncionario, String sessionId) throws HibernateException {

		String key = getLockerKey(codeLectivo, codeInstituic, codeDiscip, codeCurso, codePlano, codeRamo, codePeriodo);
		FUCLockerData lockerData = lockerPool.get(key);

		if (lockerData == null) {
			return null;
		}
		if (lockerData.getTimeOfCreation() < (System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY)) {
			lockerPool.remove(key);
			return null;
		}

		String result = null;
		if (lockerData.getCodeFuncionario() != null && lockerData.getCodeFuncionario().equals(codeFuncionario)) {
			if (sessionId == null || !sessionId.equals(lockerData.getSessionId())) {
				result = LOCKED_BY_USER;
			}
		} else {
			result = LOCKED_BY_ANOTHER_USER;
		}

		return result;
	}
}
