package pt.bratevex.siges.model.rules.ruc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Life-cycle state of a RUC, stored as one character in Ruc.estado.
 */
public enum EstadoRUC {

	EDICAO('E'),
	EM_VALIDACAO('F'),
	PUBLICADA('P'),
	VALIDA('V');

	private Character id;

	private EstadoRUC(Character id) {
		this.id = id;
	}

	public Character getId() {
		return this.id;
	}

	/**
	 * Returns the state codes as strings in the order E, F, V, P, which differs from the
	 * declaration order of the constants.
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
	 * Same E, F, V, P order; the descriptions are the stage or application messages rucEmEdicao,
	 * rucEmValidacao, rucValida and rucPublicada (a missing key gives a null description).
	 */
	public static Map<Character, String> getAllWithDescriptions(Map<String, String> stageMessages) {
		Map<Character, String> result = new LinkedHashMap<Character, String>();

		result.put(EDICAO.getId(), stageMessages.get("rucEmEdicao"));
		result.put(EM_VALIDACAO.getId(), stageMessages.get("rucEmValidacao"));
		result.put(VALIDA.getId(), stageMessages.get("rucValida"));
		result.put(PUBLICADA.getId(), stageMessages.get("rucPublicada"));

		return result;
	}

}
