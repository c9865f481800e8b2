// Stand-in for the DIF report engine's instance document entity (table DIF.REPORT_INSTANCE_DOCUMENT): a file attached to a report.
package pt.bratevex.dif.dem.managers.impl.model.data;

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

/**
 * A document of the document repository ({@link #getDocumentId()}) attached to a report instance.
 * {@link #getPublicVisibility()} is "Y" when anyone may open it.
 */
@Entity
@Table(name = "REPORT_INSTANCE_DOCUMENT", schema = "DIF")
public class ReportInstanceDocument extends AbstractBeanRelationsAttributes {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "DIF_SEQ_REPORT_INSTANCE_DOCUMENT", sequenceName = "DIF.SEQ_REPORT_INSTANCE_DOCUMENT", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DIF_SEQ_REPORT_INSTANCE_DOCUMENT")
	@Column(name = "ID")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "REPORT_INSTANCE_ID")
	private ReportInstance reportInstance;

	@Column(name = "DOCUMENT_ID")
	private Long documentId;

	@Column(name = "DESCRIPTION")
	private String description;

	@Column(name = "FILE_NAME")
	private String fileName;

	@Column(name = "PUBLIC_VISIBILITY")
	private String publicVisibility = "N";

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

		public String ID()
		{
			return col("id");
		}

		public String DOCUMENTID()
		{
			return col("documentId");
		}

		public String DESCRIPTION()
		{
			return col("description");
		}

		public String FILENAME()
		{
			return col("fileName");
		}

		public String PUBLICVISIBILITY()
		{
			return col("publicVisibility");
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

	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getPublicVisibility()
	{
		return publicVisibility;
	}

	public void setPublicVisibility(String publicVisibility)
	{
		this.publicVisibility = publicVisibility;
	}
}
