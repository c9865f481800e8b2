/*
 * Lists the actions that can be performed on a RAC; each constant keeps a string identifier, which
 * getId returns.
 */
package pt.bratevex.siges.rac.rules.utils;

public enum AccoesRAC {

	ATUALIZAR_CONTEUDO_DINAMICO("ATUALIZAR_CONTEUDO_DINAMICO"),
	CONSULTAR("CONSULTAR"),
	CRIAR("CRIAR"),
	ELIMNAR("ELIMINAR"),
	FINALIZAR("FINALIZAR"),
	GRAVAR_AREA("GRAVAR_AREA"),
	PUBLICAR("PUBLICAR"),
	UPLOAD_FICHEIRO_EXTERNO("UPLOAD_FICHEIRO_EXTERNO"),
	UPLOAD_DOCUMENTOS("UPLOAD_DOCUMENTOS"),
	VALIDAR("VALIDAR")
	
	;
	
	/**
	 * The identifier is set once by the constructor, and no setter exists.
	 */
	private String id;

	private AccoesRAC(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}
	
	
}
