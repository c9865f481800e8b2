/*
 * Enumerates a fixed set of named actions, each carrying a string id that callers read through
 * getId.
 */
package pt.bratevex.siges.rap.rules.utils;

public enum AccoesRAP {

	/**
	 * Each id equals its constant's name except ELIMNAR, whose id is "ELIMINAR", so code that
	 * matches on getId must use that spelling.
	 */
	ATUALIZAR_CONTEUDO_DINAMICO("ATUALIZAR_CONTEUDO_DINAMICO"), CONSULTAR("CONSULTAR"), CRIAR(
			"CRIAR"), ELIMNAR("ELIMINAR"), FINALIZAR("FINALIZAR"), GRAVAR_AREA(
			"GRAVAR_AREA"), PUBLICAR("PUBLICAR"), UPLOAD_FICHEIRO_EXTERNO(
			"UPLOAD_FICHEIRO_EXTERNO"), UPLOAD_DOCUMENTOS("UPLOAD_DOCUMENTOS"), VALIDAR(
			"VALIDAR");

	private String id;

	private AccoesRAP(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
