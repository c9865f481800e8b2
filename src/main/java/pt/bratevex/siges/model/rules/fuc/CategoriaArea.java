package pt.bratevex.siges.model.rules.fuc;

import java.util.Map;

/**
 * Category of a FUC area (AreasFuc.categoria), one character each.
 */
public enum CategoriaArea {

	IDENTIFICACAO('I', "categoriaIdentificacao", "Identificação"),
	OBJECTIVOS('O', "categoriaObjectivos", "Objetivos"),
	PROGRAMA('P', "categoriaPrograma", "Programa"),
	AVALIACAO('A', "categoriaAvaliacao", "Avaliação"),
	BIBLIOGRAFIA('B', "categoriaBibliografia", "Bibliografia"),
	OUTROS('X', "categoriaOutros", "Outros");

	private Character id;

	private String messageKey;

	private String defaultDescription;

	private CategoriaArea(Character id, String messageKey, String defaultDescription) {
		this.id = id;
		this.messageKey = messageKey;
		this.defaultDescription = defaultDescription;
	}

	public Character getId() {
		return this.id;
	}

	/**
	 * The pairs "code,description,code,description,..." in declaration order, the form a grid
	 * Decode and the pages take. Each description is the message categoria&lt;Name&gt; (for example
	 * categoriaAvaliacao), or a Portuguese default when the messages lack it; commas are dropped
	 * from a description so they cannot break the pairs.
	 */
	public static String getAllWithDescription(Map<String, String> messages) {
		StringBuilder result = new StringBuilder();

		for (CategoriaArea categoria : values()) {
			String description = messages == null ? null : messages.get(categoria.messageKey);
			if (description == null || description.trim().isEmpty()) {
				description = categoria.defaultDescription;
			}
			if (result.length() > 0) {
				result.append(',');
			}
			result.append(categoria.id).append(',').append(description.replace(",", ""));
		}

		return result.toString();
	}

}
