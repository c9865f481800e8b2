// Stand-in for the DIF report engine's instance area entity (table DIF.REPORT_INSTANCE_AREA).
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

import org.hibernate.annotations.Type;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * One area of a report instance, copied from a {@link ReportTemplateArea} or added by the program.
 * {@link #getType()} is an {@link pt.bratevex.dif.reporting.engine.types.AreaType} DB representation.
 */
@Entity
@Table(name = "REPORT_INSTANCE_AREA", schema = "DIF")
public class ReportInstanceArea extends AbstractBeanRelationsAttributes {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "DIF_SEQ_REPORT_INSTANCE_AREA", sequenceName = "DIF.SEQ_REPORT_INSTANCE_AREA", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DIF_SEQ_REPORT_INSTANCE_AREA")
	@Column(name = "ID")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "REPORT_INSTANCE_ID")
	private ReportInstance reportInstance;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "REPORT_TEMPLATE_AREA_ID")
	private ReportTemplateArea reportTemplateArea;

	@Column(name = "LANGUAGE")
	private String language;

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

	public static FK FK()
	{
		return new FK(null);
	}

	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public ReportInstance.FK reportInstance()
		{
			return new ReportInstance.FK(rel("reportInstance"));
		}

		public ReportTemplateArea.FK reportTemplateArea()
		{
			return new ReportTemplateArea.FK(rel("reportTemplateArea"));
		}

		public String LANGUAGE()
		{
			return col("language");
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

	public ReportInstance getReportInstance()
	{
		return reportInstance;
	}

	public void setReportInstance(ReportInstance reportInstance)
	{
		this.reportInstance = reportInstance;
	}

	/** @return the template area this area was copied from, or null */
	public ReportTemplateArea getReportTemplateArea()
	{
		return reportTemplateArea;
	}

	public void setReportTemplateArea(ReportTemplateArea reportTemplateArea)
	{
		this.reportTemplateArea = reportTemplateArea;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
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
}
