// Stand-in for the maker's utility library: a map whose String keys ignore case.
package pt.bratevex.utils.common.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * HashMap with case-insensitive String keys (stored lower-cased).
 */
public class CaseInsensitiveHashMap<V> extends HashMap<String, V> {

	private static final long serialVersionUID = 1L;

	public CaseInsensitiveHashMap() {
		super();
	}

	private static String k(Object key) {
		return key == null ? null : key.toString().toLowerCase();
	}

	@Override
	public V put(String key, V value) {
		return super.put(k(key), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> m) {
		for (Map.Entry<? extends String, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public V get(Object key) {
		return super.get(k(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(k(key));
	}

	@Override
	public V remove(Object key) {
		return super.remove(k(key));
	}
}
