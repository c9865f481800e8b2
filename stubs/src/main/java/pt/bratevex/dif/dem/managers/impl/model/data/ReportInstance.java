// Stand-in for the DIF report engine's instance entity (table DIF.REPORT_INSTANCE).
package pt.bratevex.dif.dem.managers.impl.model.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A report of one business object (its id is {@link #getBusinessKey()}) made from a template.
 */
@Entity
@Table(name = "REPORT_INSTANCE", schema = "DIF")
public class ReportInstance extends AbstractBeanRelationsAttributes {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "DIF_SEQ_REPORT_INSTANCE", sequenceName = "DIF.SEQ_REPORT_INSTANCE", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DIF_SEQ_REPORT_INSTANCE")
	@Column(name = "ID")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "REPORT_TEMPLATE_ID")
	private ReportTemplate reportTemplate;

	@Column(name = "TITLE")
	private String title;

	@Type(type = "yes_no")
	@Column(name = "READONLY")
	private boolean readonly = false;

	@Column(name = "BUSINESS_KEY")
	private String businessKey;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATION_DATE")
	private Date creationDate;

	@OneToMany(mappedBy = "reportInstance")
	@OrderBy("position")
	private List<ReportInstanceArea> reportInstanceAreas = new ArrayList<ReportInstanceArea>();

	public static FK FK()
	{
		return new FK(null);
	}

	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public ReportTemplate.FK reportTemplate()
		{
			return new ReportTemplate.FK(rel("reportTemplate"));
		}

		public ReportInstanceArea.FK reportInstanceAreas()
		{
			return new ReportInstanceArea.FK(rel("reportInstanceAreas"));
		}

		public String ID()
		{
			return col("id");
		}

		public String TITLE()
		{
			return col("title");
		}

		public String READONLY()
		{
			return col("readonly");
		}

		public String BUSINESSKEY()
		{
			return col("businessKey");
		}

		public String CREATIONDATE()
		{
			return col("creationDate");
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

	public ReportTemplate getReportTemplate()
	{
		return reportTemplate;
	}

	public void setReportTemplate(ReportTemplate reportTemplate)
	{
		this.reportTemplate = reportTemplate;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isReadonly()
	{
		return readonly;
	}

	public void setReadonly(boolean readonly)
	{
		this.readonly = readonly;
	}

	public String getBusinessKey()
	{
		return businessKey;
	}

	public void setBusinessKey(String businessKey)
	{
		this.businessKey = businessKey;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public List<ReportInstanceArea> getReportInstanceAreas()
	{
		return reportInstanceAreas;
	}

	public void setReportInstanceAreas(List<ReportInstanceArea> reportInstanceAreas)
	{
		this.reportInstanceAreas = reportInstanceAreas;
	}
}
