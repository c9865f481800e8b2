/*
 * Fixed set of report actions, each carrying a string id read through getId.
 */
package pt.bratevex.siges.ruo.rules.utils;

public enum AccoesRUO {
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
	
	private AccoesRUO(String id){
		this.id = id;
	}
	
	public String getId(){
		return this.id;
	}

}
