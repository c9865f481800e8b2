/*
 * Maps SIGES.T_TBPERIODOS rows, keyed by the text code CD_PERIODO, and exposes as an inverse set
 * the period-year rows that point at each period. Its FK helper offers the two attribute paths and
 * a relation step into that set.
 */
package pt.bratevex.siges.model.data.siges;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A teaching period, e.g. "S1" (SIGES.T_TBPERIODOS, view TBPERIODOS).
 */
@Entity
@Table(name = "T_TBPERIODOS", schema = "SIGES")
public class TablePeriodos extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is a String with no generator; TablePeriodolectivo joins to it through CD_PERIODO.
	 */
	@Id
	@Column(name = "CD_PERIODO")
	private String codePeriodo;

	@Column(name = "DS_PERIODO")
	private String descPeriodo;

	/**
	 * mappedBy makes this the inverse side, so adding to or removing from this set alone writes
	 * nothing; set TablePeriodolectivo.tablePeriodos instead. The set starts empty, so a newly
	 * built entity returns an empty set rather than null. Being LAZY, it is loaded from the
	 * session on first access.
	 */
	@OneToMany(mappedBy = "tablePeriodos", fetch = FetchType.LAZY)
	private Set<TablePeriodolectivo> tablePeriodolectivos = new HashSet<TablePeriodolectivo>(0);

	/** @return the root relation helper: <code>TablePeriodos.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public String getCodePeriodo()
	{
		return codePeriodo;
	}

	public void setCodePeriodo(String codePeriodo)
	{
		this.codePeriodo = codePeriodo;
	}

	public String getDescPeriodo()
	{
		return descPeriodo;
	}

	public void setDescPeriodo(String descPeriodo)
	{
		this.descPeriodo = descPeriodo;
	}

	public Set<TablePeriodolectivo> getTablePeriodolectivos()
	{
		return tablePeriodolectivos;
	}

	public void setTablePeriodolectivos(Set<TablePeriodolectivo> tablePeriodolectivos)
	{
		this.tablePeriodolectivos = tablePeriodolectivos;
	}

	/** Relation helper of TablePeriodos: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String CODEPERIODO()
		{
			return col("codePeriodo");
		}

		public String DESCPERIODO()
		{
			return col("descPeriodo");
		}

		public TablePeriodolectivo.FK tablePeriodolectivos()
		{
			return new TablePeriodolectivo.FK(rel("tablePeriodolectivos"));
		}
	}
}
