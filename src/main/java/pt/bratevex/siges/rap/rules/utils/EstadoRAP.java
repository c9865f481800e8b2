/*
 * Maps each report state to a one-character code and builds lists and described maps of those
 * codes for callers that need every state at once.
 */
package pt.bratevex.siges.rap.rules.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum EstadoRAP {

	/** Em edição. */
	EDICAO('E'),

	/** Em validação. */
	EM_VALIDACAO('F'),

	/** Publicada. */
	PUBLICADA('P'),

	/** Válida. */
	VALIDA('V');
	
	/**
	 * Single-character code for the state, e.g. 'E' for EDICAO; it is the value compared against
	 * and used as a map key by the static helpers.
	 */
	private Character id;
	
	private EstadoRAP(Character id) {
		this.id = id;
	}
	
	
	/**
	 * Gets the all estados.
	 *
	 * @return the all estados
	 */
	public static List<String> getAll() {
		// Codes are added in the order E, F, V, P, which differs from the declaration order, so
		// callers relying on position get VALIDA before PUBLICADA.
		List<String> result = new ArrayList<String>();
		result.add(EDICAO.getId().toString());
		result.add(EM_VALIDACAO.getId().toString());		
		result.add(VALIDA.getId().toString());
		result.add(PUBLICADA.getId().toString());
		return result;
	}

	/**
	 * Builds an insertion-ordered map from state code to the text found under a fixed message key;
	 * a key absent from stageMessages yields a null description rather than an exception.
	 */
	public static Map<Character, String> getAllWithDescriptions(Map<String, String> stageMessages) {
		Map<Character, String> result = new LinkedHashMap<Character, String>();
		result.put(EDICAO.getId(), stageMessages.get("rapEmEdicao"));
		result.put(EM_VALIDACAO.getId(), stageMessages.get("rapEmValidacao"));
		result.put(VALIDA.getId(), stageMessages.get("rapValida"));
		result.put(PUBLICADA.getId(), stageMessages.get("rapPublicada"));
		
		return result;
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public Character getId() {
		return id;
	}
}
