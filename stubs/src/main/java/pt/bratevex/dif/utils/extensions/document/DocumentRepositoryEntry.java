// Stand-in for the DIF document repository's entry (table DIF.DOCUMENT_REPOSITORY): a file with its name and type.
package pt.bratevex.dif.utils.extensions.document;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A document: built by the program (or from an uploaded file) and stored with {@link IDocumentRepositoryManager#addDocument}.
 */
@Entity
@Table(name = "DOCUMENT_REPOSITORY", schema = "DIF")
public class DocumentRepositoryEntry implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "DIF_SEQ_DOCUMENT_REPOSITORY", sequenceName = "DIF.SEQ_DOCUMENT_REPOSITORY", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DIF_SEQ_DOCUMENT_REPOSITORY")
	@Column(name = "ID")
	private Long id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "FILE_NAME")
	private String fileName;

	@Column(name = "DESCRIPTION")
	private String description;

	@Column(name = "MIME_TYPE")
	private String mimeType;

	@Column(name = "CREATOR_ID")
	private String creatorID;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATION_DATE")
	private Date creationDate;

	@Lob
	@Basic(fetch = FetchType.EAGER)
	@Column(name = "BYTES")
	private byte[] bytes;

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

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/** @return the type given by the program ("PDF", "application/pdf"...) */
	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getCreatorID()
	{
		return creatorID;
	}

	public void setCreatorID(String creatorID)
	{
		this.creatorID = creatorID;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
}
