package pt.bratevex.siges.util;

/**
 * Enum para indicar as operações realizadas sobre as configurações
 * - Copiar
 * - Inserir
 */
public enum Operacao {
	COPIAR,INSERIR
	
}
