package pt.bratevex.siges.model.rules.ruc;

/**
 * Actions of the RUC application, as granted by the access management (GestaoAcessosRules.getAccoes
 * answers with these ids).
 */
public enum AccoesRUC {

	/**
	 * The id of ELIMNAR is "ELIMINAR", so name() and getId() differ for this constant; match
	 * stored values through getId().
	 */
	ATUALIZAR_CONTEUDO_DINAMICO("ATUALIZAR_CONTEUDO_DINAMICO"),
	CLASSIFICAR_UC("CLASSIFICAR_UC"),
	CONSULTAR("CONSULTAR"),
	CRIAR("CRIAR"),
	EDITAR_PLANO_MELHORIA("EDITAR_PLANO_MELHORIA"),
	ELIMNAR("ELIMINAR"),
	FINALIZAR("FINALIZAR"),
	GRAVAR_AREA("GRAVAR_AREA"),
	PROPOR_PLANO_MELHORIA("PROPOR_PLANO_MELHORIA"),
	PUBLICAR("PUBLICAR"),
	UPLOAD_DOCUMENTOS("UPLOAD_DOCUMENTOS"),
	UPLOAD_FICHEIRO_EXTERNO("UPLOAD_FICHEIRO_EXTERNO"),
	VALIDAR("VALIDAR")

	;

	private String id;

	private AccoesRUC(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

}
