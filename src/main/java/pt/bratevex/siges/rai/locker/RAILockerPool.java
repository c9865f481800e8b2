/*
 * Keeps a process-wide, in-memory map of locks keyed by civil year, recording which employee
 * session holds each year. Callers build a RAILockerData and store it with createOrUpdateLocker,
 * check it with validateLock or lockerExists, and release it with removeLocker or
 * removeLockersByUser. Entries expire five minutes after creation and are dropped lazily when
 * lockerExists next looks at them. The static synchronized methods share the class monitor, and
 * nested calls between them re-enter it.
 */
package pt.bratevex.siges.rai.locker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

public class RAILockerPool {

	public static String LOCKED_BY_ANOTHER_USER = "LOCKED_BY_ANOTHER_USER";
	public static String LOCKED_BY_USER = "LOCKED_BY_USER";
	public static String NO_LOCK = "NO_LOCK";
	
	/**
	 * In milliseconds: 300000 ms is five minutes, counted from the entry's creation time.
	 */
	private static long LOCKER_MAX_INNACTIVITY = 300000;
	private static HashMap<String, RAILockerData> lockerPool = null;

	static {
		synchronized (RAILockerPool.class) {
			if (lockerPool == null) {
				lockerPool = new HashMap<String, RAILockerData>();
			}
		}
	}
	
	public static synchronized void createOrUpdateLocker(RAILockerData locker) {
		lockerPool.put(getLockerKey(locker.getAnoCivil()), locker);
	}

	
	public static synchronized RAILockerData getLockerData(Long anoCivil) {
		
		if (hasLockerData(getLockerKey(anoCivil)))
			return lockerPool.get(getLockerKey(anoCivil));
		else
			return null;
	
	}
	
	public static String getLockerKey(Long anoCivil){
		
		// For example, year 2023 gives "geral_2023"; a null year gives "geral_null" through string
		// concatenation.
		String lockerKey = "geral_" + anoCivil;
		
		return lockerKey;
	}
	
	public static long getLockerTimeOfCreation(Long anoCivil) {
		
		RAILockerData locker = getLockerData(anoCivil);
		
		if (locker != null)
			return locker.getTimeOfCreation();
		else
			return 0;
	
	}
	
	public static Long getLockerUser(Long anoCivil) {
		
		RAILockerData locker = getLockerData(anoCivil);
		
		if (locker != null)
			return locker.getCodeFuncionario();
		else
			return null;
	
	}
	
	public static synchronized boolean hasLockerData(String lockerKey) {
	
		return lockerPool.containsKey(lockerKey);
	}
	
	public static boolean isValidLocker(Long anoCivil, IDIFSession session) {
	
		RAILockerData locker = getLockerData(anoCivil);
		
		return ((locker.getTimeOfCreation() >= (System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY)) && !session.getSessionID().equals(locker.getSessionId()));
	}
	
	public static synchronized boolean lockerExists(Long anoCivil) {
		
		
		RAILockerData locker = getLockerData(anoCivil);
		
		if (locker != null) {

			// Expired lockers are discarded
			if (locker.getTimeOfCreation() < System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY){
				
				removeLocker(anoCivil);
				
				return false;
			}
					
			return true;
			
		}

		return false;
	}
	
	public static synchronized void removeLocker(Long anoCivil) {

		if (hasLockerData(getLockerKey(anoCivil))) {
			lockerPool.remove(getLockerKey(anoCivil));
		}

	}
	
	public static synchronized void removeLockersByUser(Long codeFuncionario, String currentSessionId) {
	
		// Keys are gathered first and removed after the loop, because removing from a HashMap
		// while iterating its entry set throws ConcurrentModificationException.
		List<String> keysToDelete = new ArrayList<String>();
		
		for (Map.Entry<String, RAILockerData> entry : lockerPool.entrySet()) {
			
			if (entry.getValue().getCodeFuncionario().equals(codeFuncionario) && (currentSessionId.equals(entry.getValue().getSessionId()))) {
				
				keysToDelete.add(entry.getKey());
				
			}
		}
		
		for(String key: keysToDelete) {
			
			lockerPool.remove(key);
			
		}
		
	
	}
	
	public static void updateLockerLastAction(Long anoCivil) {

		RAILockerData locker = getLockerData(anoCivil);

		if (locker != null) {

			locker.setTimeLastAction(System.currentTimeMillis());

		}

	}
	
	/**
	 * Returns null when no live lock exists or the caller's own session holds it, LOCKED_BY_USER
	 * when the same employee holds it from another session, and LOCKED_BY_ANOTHER_USER otherwise.
	 * lockerExists runs first, so an expired entry is removed and treated as absent: one created
	 * at 1,000,000 ms and checked at 1,300,001 ms is gone.
	 */
	public static synchronized String validateLock(Long codeFuncionario, Long anoCivil, String currentSessionId) throws HibernateException {

		String result = null;
		
		if (lockerExists(anoCivil)) {

			RAILockerData lockerData = getLockerData(anoCivil);

			if (lockerData.getCodeFuncionario().equals(codeFuncionario)) {

				if(!currentSessionId.equals(lockerData.getSessionId())){
					
					result = LOCKED_BY_USER;

				}

			} else {

				result = LOCKED_BY_ANOTHER_USER;

			}
			
		} 
		

		return result;
	}
}
