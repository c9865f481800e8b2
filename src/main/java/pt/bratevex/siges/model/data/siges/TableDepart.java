/*
 * Maps SIGES.T_TBDEPART rows to a JPA entity keyed by the department code, with a nested FK helper
 * that builds attribute paths from field names. The entity has no relations, so the helper returns
 * only attribute paths.
 */
package pt.bratevex.siges.model.data.siges;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A department (SIGES.T_TBDEPART, view TBDEPART).
 */
@Entity
@Table(name = "T_TBDEPART", schema = "SIGES")
public class TableDepart extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key codeDepart is mapped to CD_DEPART and has no generator, so a new TableDepart needs
	 * its code set before it is persisted.
	 */
	@Id
	@Column(name = "CD_DEPART")
	private Long codeDepart;

	@Column(name = "DS_DEPART")
	private String descDepart;

	@Column(name = "CD_PUBLICO")
	private String codePublico;

	/** @return the root relation helper: <code>TableDepart.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getCodeDepart()
	{
		return codeDepart;
	}

	public void setCodeDepart(Long codeDepart)
	{
		this.codeDepart = codeDepart;
	}

	public String getDescDepart()
	{
		return descDepart;
	}

	public void setDescDepart(String descDepart)
	{
		this.descDepart = descDepart;
	}

	public String getCodePublico()
	{
		return codePublico;
	}

	public void setCodePublico(String codePublico)
	{
		this.codePublico = codePublico;
	}

	/** Relation helper of TableDepart: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String CODEDEPART()
		{
			// col takes the field name codeDepart, not the column CD_DEPART, so this string must
			// match the field declared above.
			return col("codeDepart");
		}

		public String DESCDEPART()
		{
			return col("descDepart");
		}

		public String CODEPUBLICO()
		{
			return col("codePublico");
		}
	}
}
