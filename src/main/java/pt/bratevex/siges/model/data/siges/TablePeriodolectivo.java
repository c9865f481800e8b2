/*
 * Maps SIGES.T_TBPERIODOLECTIVO rows, each linking a TablePeriodos to a TableLectivo through
 * CD_PERIODO and CD_LECTIVO, and carries a nested FK helper. The helper's relation methods return
 * the other entity's helper, so paths can be chained across both links. TablePeriodos points back
 * here through its inverse set.
 */
package pt.bratevex.siges.model.data.siges;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;
import pt.bratevex.siges.model.data.cse.TableLectivo;

/**
 * A period of a school year (SIGES.T_TBPERIODOLECTIVO, view TBPERIODOLECTIVO).
 */
@Entity
@Table(name = "T_TBPERIODOLECTIVO", schema = "SIGES")
public class TablePeriodolectivo extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * allocationSize = 1 makes Hibernate read one value from SIGES.SEQ_TBPERIODOLECTIVO per
	 * insert, so each id equals a sequence value as the database returns it.
	 */
	@Id
	@SequenceGenerator(name = "TablePeriodolectivoSeq", sequenceName = "SIGES.SEQ_TBPERIODOLECTIVO", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "TablePeriodolectivoSeq")
	@Column(name = "ID")
	private Long id;

	@Column(name = "CD_PUBLICO")
	private String codePublico;

	/**
	 * This is the owning side of the link that TablePeriodos.tablePeriodolectivos maps by this
	 * field name, so only changes made here are written to CD_PERIODO. EAGER loads the period with
	 * every row.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_PERIODO")
	private TablePeriodos tablePeriodos;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_LECTIVO")
	private TableLectivo tableLectivo;

	/** @return the root relation helper: <code>TablePeriodolectivo.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getCodePublico()
	{
		return codePublico;
	}

	public void setCodePublico(String codePublico)
	{
		this.codePublico = codePublico;
	}

	public TablePeriodos getTablePeriodos()
	{
		return tablePeriodos;
	}

	public void setTablePeriodos(TablePeriodos tablePeriodos)
	{
		this.tablePeriodos = tablePeriodos;
	}

	public TableLectivo getTableLectivo()
	{
		return tableLectivo;
	}

	public void setTableLectivo(TableLectivo tableLectivo)
	{
		this.tableLectivo = tableLectivo;
	}

	/** Relation helper of TablePeriodolectivo: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String CODEPUBLICO()
		{
			return col("codePublico");
		}

		public TablePeriodos.FK tablePeriodos()
		{
			// rel extends this helper's path with tablePeriodos. For example,
			// TablePeriodolectivo.FK().tablePeriodos().CODEPERIODO() gives the path
			// tablePeriodos.codePeriodo.
			return new TablePeriodos.FK(rel("tablePeriodos"));
		}

		public TableLectivo.FK tableLectivo()
		{
			return new TableLectivo.FK(rel("tableLectivo"));
		}
	}
}
