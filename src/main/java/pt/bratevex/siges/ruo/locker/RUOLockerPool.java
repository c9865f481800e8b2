/*
 * Keeps a process-wide, in-memory lock table keyed by "institution_year", so only one employee
 * session at a time holds an RUO. Callers store RUOLockerData with createOrUpdateLocker, call
 * validateLock before editing, and release with removeLocker or removeLockersByUser. A lock
 * expires five minutes after it was created and is purged when lockerExists finds it expired. The
 * synchronized static methods share the class monitor that guards the HashMap.
 */
package pt.bratevex.siges.ruo.locker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

public class RUOLockerPool {
	public static String LOCKED_BY_ANOTHER_USER = "LOCKED_BY_ANOTHER_USER";

	public static String LOCKED_BY_USER = "LOCKED_BY_USER";

	public static String NO_LOCK = "NO_LOCK";

	/**
	 * 1000 * 60 * 5 = 300000 ms, which is five minutes.
	 */
	private static long LOCKER_MAX_INNACTIVITY = 1000 * 60 * 5; // NESTE CASO É
																// EM
																// MILESEGUNDOS,
																// LOGO: 60000 *
																// X -> X =
																// Nº DE MINUTOS

	private static HashMap<String, RUOLockerData> lockerPool = null;

	static {
		// Class initialization runs once, so the map is never null when the methods below use it.
		synchronized (RUOLockerPool.class) {
			if (lockerPool == null) {
				lockerPool = new HashMap<String, RUOLockerData>();
			}
		}
	}

	/**
	 * Overwrites any entry under the same key, whoever owned it.
	 */
	public static synchronized void createOrUpdateLocker(RUOLockerData locker) {
		lockerPool.put(getLockerKey(locker.getCodeInstituicao(),
					   locker.getAnoCivil()),
				locker);
	}

	public static synchronized RUOLockerData getLockerData(Long codeInstituicao, Long anoCivil) {
		if (hasLockerData(getLockerKey(codeInstituicao, anoCivil))) {
			return lockerPool.get(getLockerKey(codeInstituicao, anoCivil));
		}
		return null;
	}

	public static String getLockerKey(Long codeInstituicao, Long anoCivil) {
		// Institution 12 with year 7 gives "12_7", a null institution gives "geral_7", and a null
		// year gives "12_null".
		return (codeInstituicao == null ? "geral" : codeInstituicao) + "_" + anoCivil;
	}

	public static long getLockerTimeOfCreation(Long codeInstituicao, Long anoCivil) {
		RUOLockerData locker = getLockerData(codeInstituicao, anoCivil);
		if (locker != null) {
			return locker.getTimeOfCreation();
		} else {
			// 0 signals that no entry exists for the key.
			return 0;
		}
	}

	public static Long getLockerUser(Long codeInstituicao, Long anoCivil) {
		RUOLockerData locker = getLockerData(codeInstituicao, anoCivil);
		if (locker != null) {
			return locker.getCodeFuncionario();
		} else {
			return null;
		}
	}

	public static synchronized boolean hasLockerData(String lockerKey) {
		return lockerPool.containsKey(lockerKey);
	}

	/**
	 * An entry must exist, because locker is used without a null check. Returns true only if the
	 * entry is not yet expired and belongs to a session other than the given one.
	 */
	public static boolean isValidLocker(Long codeInstituicao, Long anoCivil, IDIFSession session) {
		RUOLockerData locker = getLockerData(codeInstituicao, anoCivil);
		return locker.getTimeOfCreation() >= System.currentTimeMillis()
				- LOCKER_MAX_INNACTIVITY && !session.getSessionID()
				.equals(locker.getSessionId());
	}

	public static synchronized boolean lockerExists(Long codeInstituicao, Long anoCivil) {
		RUOLockerData locker = getLockerData(codeInstituicao, anoCivil);
		if (locker != null) {
			// Age counts from timeOfCreation, so a lock ends five minutes after creation unless it
			// is stored again as a new RUOLockerData.
			if (locker.getTimeOfCreation() < System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY) {
				removeLocker(codeInstituicao, anoCivil);
				return false;
			}
			return true;
		}
		return false;
	}

	public static synchronized void removeLocker(Long codeInstituicao, Long anoCivil) {
		if (hasLockerData(getLockerKey(codeInstituicao, anoCivil))) {
			lockerPool.remove(getLockerKey(codeInstituicao, anoCivil));
		}
	}

	public static synchronized void removeLockersByUser(Long codeFuncionario,
			String currentSessionId) {
		List<String> keysToDelete = new ArrayList<String>();
		// Keys are collected first and removed afterwards, because removing from a HashMap while
		// iterating its entrySet throws ConcurrentModificationException.
		for (Map.Entry<String, RUOLockerData> entry : lockerPool.entrySet()) {
			// Employee and session must both match, so the same employee's entries from other
			// sessions are kept.
			if (entry.getValue().getCodeFuncionario().equals(codeFuncionario) && currentSessionId.equals(entry.getValue().getSessionId())) {
				keysToDelete.add(entry.getKey());
			}
		}

		for (String string : keysToDelete) {
			lockerPool.remove(string);
		}
	}

	/**
	 * Fetches the entry under the class lock, but the timestamp is written after that lock is
	 * released.
	 */
	public static void updateLockerLastAction(Long codeInstituicao, Long anoCivil) {
		RUOLockerData locker = getLockerData(codeInstituicao, anoCivil);
		if (locker != null) {
			locker.setTimeLastAction(System.currentTimeMillis());
		}
	}

	
	/**
	 * Verifica o lock do RUO da instituição e ano civil. Se não existir lock válido, ou se o lock
	 * pertencer ao funcionário na sessão actual, devolve null. Se pertencer ao mesmo funcionário
	 * noutra sessão, devolve LOCKED_BY_USER. Se pertencer a outro funcionário, devolve LOCKED_BY_ANOTHER_USER.
	 * 
	 * @param codeInstituicao
	 * @param codeFuncionario
	 * @param anoCivil
	 * @param currentSessionId
	 * @return o estado do lock, ou null se não houver impedimento
	 */
	public static synchronized String validateLock(Long codeInstituicao, Long codeFuncionario, 
			Long anoCivil, String currentSessionId) throws HibernateException {
		String result = null;
		
		
		// lockerExists also purges an expired entry, so an expired lock gives a null result.
		if (lockerExists(codeInstituicao, anoCivil)) {
			RUOLockerData lockerData = getLockerData(codeInstituicao, anoCivil);
			
			// Same employee and same session leaves result null, meaning the caller may go on.
			if (lockerData.getCodeFuncionario().equals(codeFuncionario)) {
								
				if(!currentSessionId.equals(lockerData.getSessionId())) {
					result = LOCKED_BY_USER;
				}
			} else {
				result = LOCKED_BY_ANOTHER_USER;
			}
		}
		
		return result;
	}
	
}
