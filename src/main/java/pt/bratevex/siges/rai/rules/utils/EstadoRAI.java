/*
 * Lists the RAI states, each identified by a one-character code, and builds lists of those states
 * for display.
 */
package pt.bratevex.siges.rai.rules.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum EstadoRAI {
	EDICAO('E'),
	EM_VALIDACAO('F'),
	PUBLICADA('P'),
	VALIDA('V');
	
	private Character id;

	private EstadoRAI(Character id) {
		this.id = id;
	}
	
	/**
	 * Returns the codes in the order E, F, V, P, which is not the declaration order, so a caller
	 * that needs this order must not use values() instead.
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
	 * The LinkedHashMap keeps that same order. A missing message key gives a null description; the
	 * state is still listed.
	 */
	public static Map<Character, String> getAllWithDescriptions(Map<String, String> stageMessages) {
		Map<Character, String> result = new LinkedHashMap<Character, String>();
		
		result.put(EDICAO.getId(), stageMessages.get("raiEmEdicao"));
		result.put(EM_VALIDACAO.getId(), stageMessages.get("raiEmValidacao"));
		result.put(VALIDA.getId(), stageMessages.get("raiValida"));
		result.put(PUBLICADA.getId(), stageMessages.get("raiPublicada"));
		
		return result;
	}

	public Character getId(){
		return this.id;
	}
}
