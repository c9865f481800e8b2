package pt.bratevex.siges.rtc.rules.utils;

/**
 * Actions on an RTC, each with a string id. getId() and name() differ for ELIMNAR, whose id is
 * ELIMINAR.
 */
public enum AccoesRTC {
	
	/**
	 * Alterar a área dinâmica
	 */
	ATUALIZAR_CONTEUDO_DINAMICO("ATUALIZAR_CONTEUDO_DINAMICO"),
	/**
	 * consultar informação
	 */
	CONSULTAR("CONSULTAR"),
	/**
	 * criar RTC
	 */
	CRIAR("CRIAR"),
	/**
	 * eliminar RTC
	 */
	ELIMNAR("ELIMINAR"),
	/**
	 * finalizar RTC
	 */
	FINALIZAR("FINALIZAR"),
	/**
	 * gravar área dinâmica
	 */
	GRAVAR_AREA("GRAVAR_AREA"),
	/**
	 * permite publicar o RTC
	 */
	PUBLICAR("PUBLICAR"),
	/**
	 * permite efetuar upload do ficheiro
	 */
	UPLOAD_FICHEIRO_EXTERNO("UPLOAD_FICHEIRO_EXTERNO"),
	/**
	 * permite efetuar upload de documentos para o RTC
	 */
	UPLOAD_DOCUMENTOS("UPLOAD_DOCUMENTOS"),
	/**
	 * permite validar o RTC
	 */
	VALIDAR("VALIDAR");
	
	private String id;
	
	private AccoesRTC(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
}
