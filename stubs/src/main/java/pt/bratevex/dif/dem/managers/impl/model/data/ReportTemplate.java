// Stand-in for the DIF report engine's template entity (table DIF.REPORT_TEMPLATE).
package pt.bratevex.dif.dem.managers.impl.model.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A report template: a named list of areas for one report template context (see {@link #getContextClassId()}).
 */
@Entity
@Table(name = "REPORT_TEMPLATE", schema = "DIF")
public class ReportTemplate extends AbstractBeanRelationsAttributes {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "DIF_SEQ_REPORT_TEMPLATE", sequenceName = "DIF.SEQ_REPORT_TEMPLATE", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DIF_SEQ_REPORT_TEMPLATE")
	@Column(name = "ID")
	private Long id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "DESCRIPTION")
	private String description;

	@Column(name = "CONTEXT_CLASS_ID")
	private String contextClassId;

	@Column(name = "TEMPLATE_URL")
	private String templateUrl;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATION_DATE")
	private Date creationDate;

	@OneToMany(mappedBy = "reportTemplate")
	@OrderBy("position")
	private List<ReportTemplateArea> reportTemplateAreas = new ArrayList<ReportTemplateArea>();

	public static FK FK()
	{
		return new FK(null);
	}

	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public ReportTemplateArea.FK reportTemplateAreas()
		{
			return new ReportTemplateArea.FK(rel("reportTemplateAreas"));
		}

		public String ID()
		{
			return col("id");
		}

		public String NAME()
		{
			return col("name");
		}

		public String DESCRIPTION()
		{
			return col("description");
		}

		public String CONTEXTCLASSID()
		{
			return col("contextClassId");
		}

		public String TEMPLATEURL()
		{
			return col("templateUrl");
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/** @return the {@link pt.bratevex.dif.reporting.engine.types.ReportTemplateContextID} of the template's context */
	public String getContextClassId()
	{
		return contextClassId;
	}

	public void setContextClassId(String contextClassId)
	{
		this.contextClassId = contextClassId;
	}

	public String getTemplateUrl()
	{
		return templateUrl;
	}

	public void setTemplateUrl(String templateUrl)
	{
		this.templateUrl = templateUrl;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public List<ReportTemplateArea> getReportTemplateAreas()
	{
		return reportTemplateAreas;
	}

	public void setReportTemplateAreas(List<ReportTemplateArea> reportTemplateAreas)
	{
		this.reportTemplateAreas = reportTemplateAreas;
	}
}
