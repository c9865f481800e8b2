package pt.bratevex.siges.model.rules.ruc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Situation of the improvement plan of a RUC with a negative classification. PROPOSTO and
 * APROVADO are the values stored in Ruc.estadoClassificacaoUc ("P" and "A"); AGUARDA_PM stands for
 * a negative RUC whose plan is still to be proposed (no estadoClassificacaoUc), and its id is the
 * negative classification code "N".
 */
public enum SituacaoRUC {

	AGUARDA_PM('N'),
	PROPOSTO('P'),
	APROVADO('A');

	private Character id;

	private SituacaoRUC(Character id) {
		this.id = id;
	}

	public Character getId() {
		return this.id;
	}

	/**
	 * The code, so that toString() can be compared with the stored estadoClassificacaoUc.
	 */
	@Override
	public String toString() {
		return this.id.toString();
	}

	/**
	 * Order N, P, A; the descriptions are the messages estadoAguardaPlanoMelhoria, estadoProposto
	 * and estadoAprovado.
	 */
	public static Map<Character, String> getAllWithDescriptions(Map<String, String> stageMessages) {
		Map<Character, String> result = new LinkedHashMap<Character, String>();

		result.put(AGUARDA_PM.getId(), stageMessages.get("estadoAguardaPlanoMelhoria"));
		result.put(PROPOSTO.getId(), stageMessages.get("estadoProposto"));
		result.put(APROVADO.getId(), stageMessages.get("estadoAprovado"));

		return result;
	}

}
