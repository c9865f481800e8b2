/*
 * Lifecycle states of a report, each keyed by a one-letter code. Static helpers return those
 * codes, alone or paired with texts looked up from a message map.
 */
package pt.bratevex.siges.ruo.rules.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum EstadoRUO {
	EDICAO('E'),
	EM_VALIDACAO('F'),
	PUBLICADA('P'),
	VALIDA('V');
	
	private Character id;
	
	private EstadoRUO(Character id){
		this.id = id;
	}
	
	/**
	 * Lists in the order edit, validation, valid, published, which is not declaration order, so
	 * VALIDA's code comes before PUBLICADA's.
	 */
	public static List<String> getAll(){
		
		List<String> result = new ArrayList<String>();
		result.add(EDICAO.getId().toString());
		result.add(EM_VALIDACAO.getId().toString());
		result.add(VALIDA.getId().toString());
		result.add(PUBLICADA.getId().toString());
		
		return result;
	}
	
	/**
	 * Keys missing from stageMessages map to null values; the LinkedHashMap keeps the same E, F,
	 * V, P order as getAll.
	 */
	public static Map<Character, String> getAllWithDescriptions(Map<String,String> stageMessages){
		
		Map<Character, String> result = new LinkedHashMap<Character, String>();
		
		result.put(EDICAO.getId(), stageMessages.get("ruoEmEdicao"));
		result.put(EM_VALIDACAO.getId(), stageMessages.get("ruoEmValidacao"));
		result.put(VALIDA.getId(), stageMessages.get("ruoValida"));
		result.put(PUBLICADA.getId(), stageMessages.get("ruoPublicada"));
		
		return result;
	}
	
	public Character getId(){
		return this.id;
	}

}
