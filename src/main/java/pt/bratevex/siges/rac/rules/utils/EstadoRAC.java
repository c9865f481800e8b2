/*
 * Defines the four states of a RAC, each identified by a single character. It also gives two
 * ordered views of those codes: a plain list, and a map from each code to a description.
 */
package pt.bratevex.siges.rac.rules.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum EstadoRAC {

	EDICAO('E'),
	EM_VALIDACAO('F'),
	PUBLICADA('P'),
	VALIDA('V');

	private Character id;

	private EstadoRAC(Character id) {
		this.id = id;
	}

	public Character getId() {
		return this.id;
	}
	
	/**
	 * The codes are added in the order edição, em validação, válida, publicada. This differs from
	 * declaration order, where PUBLICADA comes before VALIDA, so the result is E, F, V, P.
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
	 * LinkedHashMap keeps the same order as getAll; a key missing from stageMessages maps its code
	 * to null.
	 */
	public static Map<Character, String> getAllWithDescriptions(Map<String, String> stageMessages) {
		Map<Character, String> result = new LinkedHashMap<Character, String>();
		
		result.put(EDICAO.getId(), stageMessages.get("racEmEdicao"));
		result.put(EM_VALIDACAO.getId(), stageMessages.get("racEmValidacao"));
		result.put(VALIDA.getId(), stageMessages.get("racValida"));
		result.put(PUBLICADA.getId(), stageMessages.get("racPublicada"));
		
		return result;
	}
	
}
