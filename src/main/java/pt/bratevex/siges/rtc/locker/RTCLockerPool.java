package pt.bratevex.siges.rtc.locker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * Controlar o pool de relatórios que foram abertos. Um utilizador diferente não conseguirá aceder.
 */
public class RTCLockerPool {
	
	public static String LOCKED_BY_ANOTHER_USER = "LOCKED_BY_ANOTHER_USER";
	public static String LOCKED_BY_USER = "LOCKED_BY_USER";
	public static String NO_LOCK = "NO_LOCK";
	/**
	 * 5 * 60 * 1000 = 300000 ms. Age is checked against timeOfCreation, so updateLockerLastAction
	 * does not extend a lock.
	 */
	private static long LOCKER_MAX_INNACTIVITY = 5 * 60 * 1000; // 5 minutos sem actividade
        
	private static HashMap<String, RTCLockerData> lockerPool = null;
	
    static
    {
        synchronized (RTCLockerPool.class) {
            if (lockerPool==null)
                lockerPool= new HashMap<String, RTCLockerData> ();
        }
    }

	/**
	 * Cria ou actualiza um lock
	 */
	public static synchronized void createOrUpdateLocker(RTCLockerData locker) {
		// Replaces any lock already held for the same institution and year.
		lockerPool.put(getLockerKey(locker.getCodeInstituicao(), locker.getAnoCivil()), locker);
	}

	public static synchronized RTCLockerData getLockerData(Long codeInstituicao, Long anoCivil) {
			
		if (hasLockerData(getLockerKey(codeInstituicao, anoCivil))) 
			return lockerPool.get(getLockerKey(codeInstituicao, anoCivil));
		
		return null;
	}
	
	public static String getLockerKey(Long codeInstituicao, Long anoCivil) {
		// Institution 12 and year 2023 give "12_2023"; a null institution gives "geral_2023"; a
		// null year gives "12_null".
		return (codeInstituicao != null ? codeInstituicao : "geral") + "_" + anoCivil;
	}

	/**
	 * Momento de criação do lock
	 */
	public static long getLockerTimeOfCreation(Long codeInstituicao, Long anoCivil) {
		
		RTCLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		if (locker != null)
			return locker.getTimeOfCreation();
		
		return 0;
	}
	
	public static Long getLockerUser(Long codeInstituicao, Long anoCivil) {
		
		RTCLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		if (locker != null)
			return locker.getCodeFuncionario();
		
		return null;
	}
	
	/**
	 * Verifica se existe um lock para a chave indicada
	 */
	public static synchronized boolean hasLockerData(String lockerKey) {
		return lockerPool.containsKey(lockerKey);
	}
	
	/** 
	 * Verificar se o lock ainda é válido
	 */
	public static boolean isValidLocker(Long codeInstituicao, Long anoCivil, IDIFSession session) {
		
		RTCLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		// A lock must exist for these keys. True only when the lock is under five minutes old and
		// belongs to a different session.
		return (locker.getTimeOfCreation() >= System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY) && 
				!session.getSessionID().equals(locker.getSessionId());
	}
	
	/** 
	 * Verificar se existe um lock para os dados. Limpa o lock se este for muito antigo
	 */
	public static synchronized boolean lockerExists(Long codeInstituicao, Long anoCivil) {
		
		RTCLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		if (locker != null) {
		
			// Side effect: an expired lock is removed here, so later lookups for these keys find
			// nothing.
			if (locker.getTimeOfCreation() < System.currentTimeMillis()-LOCKER_MAX_INNACTIVITY) {
			
			    removeLocker(codeInstituicao, anoCivil);
			    return false;
			
			} else
				return true;
			
		} else {
			return false;
		}
		
	}

	/**
	 * Remover lock dos dados através da instituição e ano civil
	 */
	public static synchronized void removeLocker(Long codeInstituicao, Long anoCivil) {
		
		if (hasLockerData(getLockerKey(codeInstituicao, anoCivil)))
			lockerPool.remove(getLockerKey(codeInstituicao, anoCivil));
	}

	/**
	 * Remover locks por utilizador e iD de sessão
	 */
	public static synchronized void removeLockersByUser(Long codeFuncionario, String currentSessionId) {
		
		List<String> keysToDelete = new ArrayList<String>();
		
		for (Map.Entry<String, RTCLockerData> entry : lockerPool.entrySet()) {
			// Only locks matching both user and session are dropped. Stored locks need a non-null
			// user, and currentSessionId must not be null. Keys are collected first because
			// removing inside the loop would break the iteration.
			if (entry.getValue().getCodeFuncionario().equals(codeFuncionario) && currentSessionId.equals(entry.getValue().getSessionId()))
				keysToDelete.add(entry.getKey());
		}
		
		for (String key : keysToDelete)
			lockerPool.remove(key);
	}

	/**
	 * Update time of last user action
	 */
	public static void updateLockerLastAction(Long codeInstituicao, Long anoCivil) {
		
		RTCLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		if (locker != null)
			locker.setTimeLastAction(System.currentTimeMillis());
	}
	
	/**
	 * Validate the lock and return either none, mine or another user. Clean locks that are too old
	 */
    public static synchronized String validateLock(Long codeInstituicao, Long codeFuncionario, Long anoCivil, String currentSessionId) throws HibernateException {
    	
    	// Null means no lock or a lock held by this user in this same session; NO_LOCK is never
    	// returned. The same user in another session gets LOCKED_BY_USER.
    	String result = null;
    	
		if (lockerExists(codeInstituicao, anoCivil)) {
				
			// Not null here, because lockerExists has just confirmed a lock that has not expired.
			RTCLockerData lockerData = getLockerData(codeInstituicao, anoCivil);
			
			if (lockerData.getCodeFuncionario().equals(codeFuncionario)) {
				
				if (!currentSessionId.equals(lockerData.getSessionId()))
					result = LOCKED_BY_USER;
			} else {
				result =  LOCKED_BY_ANOTHER_USER;
			}
		} 
			
		return result;
    }
        
}
