/*
 * Lists the actions that can be taken on a RAI, each with a string id. ELIMNAR carries the id
 * "ELIMINAR", so compare by getId rather than by name().
 */
package pt.bratevex.siges.rai.rules.utils;

public enum AccoesRAI {
	ATUALIZAR_CONTEUDO_DINAMICO("ATUALIZAR_CONTEUDO_DINAMICO"),
	CONSULTAR("CONSULTAR"),
	CRIAR("CRIAR"),
	ELIMNAR("ELIMINAR"),
	FINALIZAR("FINALIZAR"),
	GRAVAR_AREA("GRAVAR_AREA"),
	PUBLICAR("PUBLICAR"),
	UPLOAD_FICHEIRO_EXTERNO("UPLOAD_FICHEIRO_EXTERNO"),
	UPLOAD_DOCUMENTOS("UPLOAD_DOCUMENTOS"),
	VALIDAR("VALIDAR");
	
	private String id;
	
	private AccoesRAI(String id) {
		this.id = id;
	}

	public String getId(){
		return this.id;
	}
}
