/*
 * Maps CSE.T_TBDISCIP rows to a JPA entity keyed by the unit code, with its description, its
 * abbreviation and eager links to an institution and a department. The nested FK helper returns
 * paths for the three columns. For paths that cross into the institution or department, it hands
 * over to the TableInstituic and TableDepart helpers.
 */
package pt.bratevex.siges.model.data.cse;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;
import pt.bratevex.siges.model.data.siges.TableDepart;
import pt.bratevex.siges.model.data.siges.TableInstituic;

/**
 * A curricular unit (CSE.T_TBDISCIP, view TBDISCIP).
 */
@Entity
@Table(name = "T_TBDISCIP", schema = "CSE")
public class TableDiscip extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key has no generator, so codeDiscip must be set before persisting, and it is stored as
	 * the CD_DISCIP value itself.
	 */
	@Id
	@Column(name = "CD_DISCIP")
	private Long codeDiscip;

	@Column(name = "DS_DISCIP")
	private String descDiscip;

	@Column(name = "DS_ABREVIATURA")
	private String descAbreviatura;

	/**
	 * Both links are eager, so loading a unit also loads its institution and department. Their
	 * join columns are writable, so setting these references changes CD_INSTITUIC and CD_DEPART on
	 * save.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_INSTITUIC")
	private TableInstituic tableInstituic;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_DEPART")
	private TableDepart tableDepart;

	/** @return the root relation helper: <code>TableDiscip.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getCodeDiscip()
	{
		return codeDiscip;
	}

	public void setCodeDiscip(Long codeDiscip)
	{
		this.codeDiscip = codeDiscip;
	}

	public String getDescDiscip()
	{
		return descDiscip;
	}

	public void setDescDiscip(String descDiscip)
	{
		this.descDiscip = descDiscip;
	}

	public String getDescAbreviatura()
	{
		return descAbreviatura;
	}

	public void setDescAbreviatura(String descAbreviatura)
	{
		this.descAbreviatura = descAbreviatura;
	}

	public TableInstituic getTableInstituic()
	{
		return tableInstituic;
	}

	public void setTableInstituic(TableInstituic tableInstituic)
	{
		this.tableInstituic = tableInstituic;
	}

	public TableDepart getTableDepart()
	{
		return tableDepart;
	}

	public void setTableDepart(TableDepart tableDepart)
	{
		this.tableDepart = tableDepart;
	}

	/** Relation helper of TableDiscip: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		/**
		 * Returns the path of the key attribute, as used to filter for a single unit.
		 */
		public String CODEDISCIP()
		{
			return col("codeDiscip");
		}

		public String DESCDISCIP()
		{
			return col("descDiscip");
		}

		public String DESCABREVIATURA()
		{
			return col("descAbreviatura");
		}

		/**
		 * Chaining, as in TableDiscip.FK().tableDepart(), continues the path into the department's
		 * own helper.
		 */
		public TableInstituic.FK tableInstituic()
		{
			return new TableInstituic.FK(rel("tableInstituic"));
		}

		public TableDepart.FK tableDepart()
		{
			return new TableDepart.FK(rel("tableDepart"));
		}
	}
}
