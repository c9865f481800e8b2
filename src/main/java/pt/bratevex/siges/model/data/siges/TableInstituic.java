/*
 * Maps SIGES.T_TBINSTITUIC rows to a JPA entity with a code key and a description, plus a nested
 * FK helper for attribute paths.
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
 * An institution (SIGES.T_TBINSTITUIC, view TBINSTITUIC).
 */
@Entity
@Table(name = "T_TBINSTITUIC", schema = "SIGES")
public class TableInstituic extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "CD_INSTITUIC")
	private Long codeInstituic;

	@Column(name = "DS_INSTITUIC")
	private String descInstituic;

	/**
	 * JPA needs a no-argument constructor to build instances when it loads rows, so keep it
	 * alongside the two-argument one.
	 */
	public TableInstituic()
	{}

	/**
	 * Sets both fields at once. For example, new TableInstituic(1L, desc) gives codeInstituic 1
	 * without a later setter call. The key has no generator, so it must be supplied here or
	 * through setCodeInstituic.
	 */
	public TableInstituic(Long codeInstituic, String descInstituic)
	{
		this.codeInstituic = codeInstituic;
		this.descInstituic = descInstituic;
	}

	/** @return the root relation helper: <code>TableInstituic.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getCodeInstituic()
	{
		return codeInstituic;
	}

	public void setCodeInstituic(Long codeInstituic)
	{
		this.codeInstituic = codeInstituic;
	}

	public String getDescInstituic()
	{
		return descInstituic;
	}

	public void setDescInstituic(String descInstituic)
	{
		this.descInstituic = descInstituic;
	}

	/** Relation helper of TableInstituic: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String CODEINSTITUIC()
		{
			// The path uses the field name codeInstituic rather than the column name CD_INSTITUIC.
			return col("codeInstituic");
		}

		public String DESCINSTITUIC()
		{
			return col("descInstituic");
		}
	}
}
