/*
 * Keeps a process-wide, in-memory table of RAP locks, one per institution and civil year, so a
 * session can tell whether someone else is working on the same data. Callers store a RAPLockerData
 * with createOrUpdateLocker, check it with validateLock or lockerExists, and drop it with
 * removeLocker or removeLockersByUser. Every method that touches the map is static synchronized;
 * they call each other freely because the class monitor is reentrant. A lock expires five minutes
 * after its creation time, and only lockerExists removes expired locks.
 */
package pt.bratevex.siges.rap.locker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

public class RAPLockerPool {

	/**
	 * These are the results of validateLock; it never returns NO_LOCK, because the no-conflict
	 * case yields null.
	 */
	public static String	 			LOCKED_BY_ANOTHER_USER = "LOCKED_BY_ANOTHER_USER";
	public static String    			LOCKED_BY_USER         = "LOCKED_BY_USER";
	public static String 				NO_LOCK             	= "NO_LOCK";

	/**
	 * 300000 ms, which is five minutes, compared against a locker's creation time, not its last
	 * action.
	 */
	private static long					LOCKER_MAX_INNACTIVITY = 1000 * 60 * 5;
	
	private static HashMap<String, RAPLockerData> 	lockerPool = null;
	
	static {
		
		synchronized (RAPLockerPool.class) {
			
			if (lockerPool == null)
				lockerPool = new HashMap<String, RAPLockerData>();
			
		}
		
	}
	
	/**
	 * Replaces any locker already stored for the same institution and year; the key comes from the
	 * locker's own fields.
	 */
	public static synchronized void createOrUpdateLocker(RAPLockerData locker) {
		
		lockerPool.put(getLockerKey(locker.getCodeInstituicao(), locker.getAnoCivil()), locker);
		
	}
	
	public static synchronized RAPLockerData getLockerData(Long codeInstituicao, Long anoCivil) {
		
		if (hasLockerData(getLockerKey(codeInstituicao, anoCivil)))
			return lockerPool.get(
					getLockerKey(codeInstituicao, anoCivil)
					);
		else
			return null;
		
	}
	
	/**
	 * A null institution becomes the text "geral". For example, institution 7 with year 5 gives
	 * "7_5", and a null institution with year 5 gives "geral_5".
	 */
	public static String getLockerKey(Long codeInstituicao, Long anoCivil) {
		
		return (codeInstituicao != null ? (Object) codeInstituicao : "geral") + "_" + anoCivil;
		
	}
	
	/**
	 * Returns 0 when no locker is stored; expiry is not checked here.
	 */
	public static long getLockerTimeOfCreation(Long codeInstituicao, Long anoCivil) {
		
		RAPLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		if (locker != null)
			return locker.getTimeOfCreation();
		else
			return 0;
		
	}
	
	public static Long getLockerUser(Long codeInstituicao, Long anoCivil) {
		
		RAPLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		if (locker != null)
			return locker.getCodeFuncionario();
		else
			return null;
		
	}
	
	public static synchronized boolean hasLockerData(String lockerKey) {
		
		return lockerPool.containsKey(lockerKey);
		
	}

	/**
	 * True only when the locker is less than five minutes old and was stored by a session other
	 * than the one given.
	 */
	public static synchronized boolean isValidLocker(Long codeInstituicao, Long anoCivil, IDIFSession session) {
		
		RAPLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		return (
				locker.getTimeOfCreation() >= System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY &&	
				!session.getSessionID().equals(locker.getSessionId())
				);
		
	}
	
	public static synchronized boolean lockerExists(Long codeInstituicao, Long anoCivil) {
		
		RAPLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		if (locker != null) {
			
			// Example: a locker created at t=0 is removed by any check after t=300000 ms, even if
			// updateLockerLastAction ran in between.
			if (locker.getTimeOfCreation() < System.currentTimeMillis() - LOCKER_MAX_INNACTIVITY) {
				
				removeLocker(codeInstituicao, anoCivil);
				return false;
				
			} else {
			
				return true;
				
			}
			
		} else
			return false;
		
	}
	
	public static synchronized void removeLocker(Long codeInstituicao, Long anoCivil) {
		
		if (hasLockerData(getLockerKey(codeInstituicao, anoCivil)))
			lockerPool.remove(
					getLockerKey(codeInstituicao, anoCivil)
					);
		
	}
	
	public static synchronized void removeLockersByUser(Long codeFuncionario, String currentSessionId) {
		
		// Keys are collected first and removed afterwards, because removing from the HashMap while
		// iterating its entry set would throw ConcurrentModificationException.
		List<String> keysToDelete = new ArrayList<String>();
		
		for (Map.Entry<String, RAPLockerData> entry : lockerPool.entrySet()) {
			
			// A locker is removed only when both the employee and the session match, so the same
			// employee's locks from other sessions are kept.
			if (entry.getValue().getCodeFuncionario().equals(codeFuncionario) &&
					currentSessionId.equals(entry.getValue().getSessionId()))
				keysToDelete.add(entry.getKey());
			
		}
		
		for (String key : keysToDelete)
			lockerPool.remove(key);
		
	}
	
	/**
	 * Only the last-action time changes; expiry reads the creation time, so this does not lengthen
	 * the lock.
	 */
	public static synchronized void updateLockerLastAction(Long codeInstituicao, Long anoCivil) {
		
		RAPLockerData locker = getLockerData(codeInstituicao, anoCivil);
		
		if (locker != null)
			locker.setTimeLastAction(System.currentTimeMillis());
		
	}
	
	/**
	 * Returns null when there is no live lock or when the caller holds it in the same session.
	 * Returns LOCKED_BY_USER when the same employee holds it from another session, and
	 * LOCKED_BY_ANOTHER_USER when a different employee holds it. lockerExists first removes an
	 * expired lock, and the method holds the class monitor throughout, so getLockerData below
	 * always finds one.
	 */
	public static synchronized String validateLock(Long codeInstituicao, Long codeFuncionario, Long anoCivil, String currentSessionId) throws HibernateException {
		
		String result = null;
		
		if (lockerExists(codeInstituicao, anoCivil)) {
			
			RAPLockerData lockerData = getLockerData(codeInstituicao, anoCivil);
			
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
