/*
 * Lists the four RTC states, each keyed by a one-character code, and exposes those codes either as
 * a list of strings or mapped to descriptions taken from a message map.
 */
package pt.bratevex.siges.rtc.rules.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum EstadoRTC {
	
	EDICAO('E'),
	EM_VALIDACAO('F'),
	PUBLICADA('P'),
	VALIDA('V');
	
	private Character id;
	
	private EstadoRTC(Character id) {
		this.id = id;
	}
	
	/**
	 * Codes come out in the order E, F, V, P, which is not the declaration order (VALIDA before
	 * PUBLICADA).
	 */
	public static List<String> getAll() {
		List<String> result = new ArrayList<String>();
		
		result.add(EDICAO.getId().toString());
		result.add(EM_VALIDACAO.getId().toString());
		result.add(VALIDA.getId().toString());
		result.add(PUBLICADA.getId().toString());
		
		return result;
	}
	
	/**
	 * The LinkedHashMap keeps that same E, F, V, P order; a message key missing from stageMessages
	 * gives a null description for that code.
	 */
	public static Map<Character, String> getAllWithDescriptions(Map<String, String> stageMessages) {
		Map<Character, String> result = new LinkedHashMap<Character, String>();
		
		result.put(EDICAO.getId(), stageMessages.get("rtcEmEdicao"));
		result.put(EM_VALIDACAO.getId(), stageMessages.get("rtcEmValidacao"));
		result.put(VALIDA.getId(), stageMessages.get("rtcValida"));
		result.put(PUBLICADA.getId(), stageMessages.get("rtcPublicada"));
		
		return result;
	}

	public Character getId() {
		return id;
	}
	
}
