package pt.bratevex.siges.model.rules.fuc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Life-cycle state of a FUC, stored as one character in Fuc.estado: in edition, finalised
 * (awaiting validation), valid, published.
 */
public enum EstadoFUC {

	EDICAO('E'),
	FINALIZADA('F'),
	PUBLICADA('P'),
	VALIDA('V');

	private Character id;

	private EstadoFUC(Character id) {
		this.id = id;
	}

	public Character getId() {
		return this.id;
	}

	/**
	 * The state codes as strings, in the order E, F, V, P.
	 */
	public static List<String> getAll() {
		List<String> result = new ArrayList<String>();

		result.add(EDICAO.getId().toString());
		result.add(FINALIZADA.getId().toString());
		result.add(VALIDA.getId().toString());
		result.add(PUBLICADA.getId().toString());

		return result;
	}

	/**
	 * Same E, F, V, P order; the descriptions are the messages fucEmEdicao, fucEmValidacao,
	 * fucValida and fucPublicada (a missing key gives a null description).
	 */
	public static Map<Character, String> getAllWithDescriptions(Map<String, String> stageMessages) {
		Map<Character, String> result = new LinkedHashMap<Character, String>();

		result.put(EDICAO.getId(), stageMessages.get("fucEmEdicao"));
		result.put(FINALIZADA.getId(), stageMessages.get("fucEmValidacao"));
		result.put(VALIDA.getId(), stageMessages.get("fucValida"));
		result.put(PUBLICADA.getId(), stageMessages.get("fucPublicada"));

		return result;
	}

}
