// Stand-in for the DIF relation-path helper: base of the entities' static FK() helpers (dotted bean-property paths).
package pt.bratevex.dif.model.utils;

/**
 * Base of an entity's relation helper. An entity declares a nested helper and a static factory:
 *
 * <pre>
 * public static class FK extends FKRelation {
 * 	public FK(String path) { super(path); }
 * 	public TableInstituic.FK tableInstituic() { return new TableInstituic.FK(rel("tableInstituic")); }
 * 	public String CODEINSTITUIC() { return col("codeInstituic"); }
 * }
 * public static FK FK() { return new FK(null); }
 * </pre>
 *
 * <code>Ruc.FK().tableInstituic().CODEINSTITUIC()</code> is then "tableInstituic.codeInstituic", and
 * <code>Ruc.FK().tableInstituic().toString()</code> is "tableInstituic" (the helper is given to Query.addJoin).
 */
public abstract class FKRelation {

	private final String path;

	/**
	 * @param path the dotted path of this relation from the root entity; null (or empty) for the root helper
	 */
	protected FKRelation(String path)
	{
		this.path = (path == null || path.isEmpty()) ? null : path;
	}

	/** @return the dotted path of the related entity named <code>relation</code> (to build the related helper) */
	protected String rel(String relation)
	{
		return path == null ? relation : path + "." + relation;
	}

	/** @return the dotted path of attribute <code>attr</code> of this relation (<code>attr</code> itself at the root) */
	protected String col(String attr)
	{
		return path == null ? attr : path + "." + attr;
	}

	/** @return the dotted path of this relation ("" at the root) */
	public String getPath()
	{
		return path == null ? "" : path;
	}

	@Override
	public String toString()
	{
		return getPath();
	}
}
