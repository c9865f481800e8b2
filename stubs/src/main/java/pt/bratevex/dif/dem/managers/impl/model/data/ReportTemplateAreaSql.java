// Stand-in for the DIF report engine's area SQL entity (table DIF.REPORT_TEMPLATE_AREA_SQL).
package pt.bratevex.dif.dem.managers.impl.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A query of a FREE_MARKER template area. Its ":businessKey" is replaced by the instance's business key, and its
 * rows reach the area's template as the list named {@link #getName()}.
 */
@Entity
@Table(name = "REPORT_TEMPLATE_AREA_SQL", schema = "DIF")
public class ReportTemplateAreaSql extends AbstractBeanRelationsAttributes {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "DIF_SEQ_REPORT_TEMPLATE_AREA_SQL", sequenceName = "DIF.SEQ_REPORT_TEMPLATE_AREA_SQL", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DIF_SEQ_REPORT_TEMPLATE_AREA_SQL")
	@Column(name = "ID")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "REPORT_TEMPLATE_AREA_ID")
	private ReportTemplateArea reportTemplateArea;

	@Column(name = "NAME")
	private String name;

	@Lob
	@Column(name = "SQL")
	private String sql;

	@Column(name = "SQL_DATA_SOURCE")
	private String sqlDataSource;

	public static FK FK()
	{
		return new FK(null);
	}

	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public ReportTemplateArea.FK reportTemplateArea()
		{
			return new ReportTemplateArea.FK(rel("reportTemplateArea"));
		}

		public String ID()
		{
			return col("id");
		}

		public String NAME()
		{
			return col("name");
		}

		public String SQL()
		{
			return col("sql");
		}

		public String SQLDATASOURCE()
		{
			return col("sqlDataSource");
		}
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public ReportTemplateArea getReportTemplateArea()
	{
		return reportTemplateArea;
	}

	public void setReportTemplateArea(ReportTemplateArea reportTemplateArea)
	{
		this.reportTemplateArea = reportTemplateArea;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}

	/** @return the data source of the query (null: the SIGES database) */
	public String getSqlDataSource()
	{
		return sqlDataSource;
	}

	public void setSqlDataSource(String sqlDataSource)
	{
		this.sqlDataSource = sqlDataSource;
	}
}
