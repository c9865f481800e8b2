// Stand-in for the DIF report engine's template area entity (table DIF.REPORT_TEMPLATE_AREA).
package pt.bratevex.dif.dem.managers.impl.model.data;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * One area of a template; a new instance copies it into a {@link ReportInstanceArea}.
 * {@link #getType()} is an {@link pt.bratevex.dif.reporting.engine.types.AreaType} DB representation.
 */
@Entity
@Table(name = "REPORT_TEMPLATE_AREA", schema = "DIF")
public class ReportTemplateArea extends AbstractBeanRelationsAttributes {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "DIF_SEQ_REPORT_TEMPLATE_AREA", sequenceName = "DIF.SEQ_REPORT_TEMPLATE_AREA", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DIF_SEQ_REPORT_TEMPLATE_AREA")
	@Column(name = "ID")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "REPORT_TEMPLATE_ID")
	private ReportTemplate reportTemplate;

	@Column(name = "TITLE")
	private String title;

	@Type(type = "yes_no")
	@Column(name = "SHOW_TITLE")
	private boolean showTitle = true;

	@Column(name = "TYPE")
	private String type;

	@Lob
	@Column(name = "CONTENT")
	private String content;

	@Type(type = "yes_no")
	@Column(name = "CUSTOMIZABLE")
	private boolean customizable = true;

	@Type(type = "yes_no")
	@Column(name = "MANDATORY")
	private boolean mandatory = false;

	@Column(name = "POSITION")
	private Long position;

	@Type(type = "yes_no")
	@Column(name = "PRIVATE")
	private boolean private_ = false;

	@Column(name = "MAX_SIZE")
	private Long maxSize;

	@OneToMany(mappedBy = "reportTemplateArea")
	private List<ReportTemplateAreaSql> reportTemplateAreaSqls = new ArrayList<ReportTemplateAreaSql>();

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

		public ReportTemplateAreaSql.FK reportTemplateAreaSqls()
		{
			return new ReportTemplateAreaSql.FK(rel("reportTemplateAreaSqls"));
		}

		public String ID()
		{
			return col("id");
		}

		public String TITLE()
		{
			return col("title");
		}

		public String SHOWTITLE()
		{
			return col("showTitle");
		}

		public String TYPE()
		{
			return col("type");
		}

		public String CONTENT()
		{
			return col("content");
		}

		public String CUSTOMIZABLE()
		{
			return col("customizable");
		}

		public String MANDATORY()
		{
			return col("mandatory");
		}

		public String POSITION()
		{
			return col("position");
		}

		public String PRIVATE_()
		{
			return col("private_");
		}

		public String MAXSIZE()
		{
			return col("maxSize");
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

	public boolean isShowTitle()
	{
		return showTitle;
	}

	public void setShowTitle(boolean showTitle)
	{
		this.showTitle = showTitle;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public boolean isCustomizable()
	{
		return customizable;
	}

	public void setCustomizable(boolean customizable)
	{
		this.customizable = customizable;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	public Long getPosition()
	{
		return position;
	}

	public void setPosition(Long position)
	{
		this.position = position;
	}

	public boolean isPrivate_()
	{
		return private_;
	}

	public void setPrivate_(boolean private_)
	{
		this.private_ = private_;
	}

	/** @return the maximum size of the area's content in characters, or null */
	public Long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(Long maxSize)
	{
		this.maxSize = maxSize;
	}

	public List<ReportTemplateAreaSql> getReportTemplateAreaSqls()
	{
		return reportTemplateAreaSqls;
	}

	public void setReportTemplateAreaSqls(List<ReportTemplateAreaSql> reportTemplateAreaSqls)
	{
		this.reportTemplateAreaSqls = reportTemplateAreaSqls;
	}
}
