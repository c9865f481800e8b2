// Stand-in for the framework's content (CMS) item: a stored piece of content (table DIF.CONTENT_ITEM).
package pt.bratevex.dif.content.model.data;

import java.sql.Blob;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;

/**
 * A content item, read by its content id (the program's areas keep that id).
 */
@Entity
@Table(name = "CONTENT_ITEM", schema = "DIF")
public class ContentItem extends AbstractBeanRelationsAttributes implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	@Lob
	@Column(name = "CONTENT")
	private Blob content;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "MIME_TYPE")
	private String mimeType;

	@Column(name = "NAME")
	private String name;

	public Blob getContent() {
		return content;
	}

	public String getId() {
		return id;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	public void setContent(Blob content) {
		this.content = content;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setName(String name) {
		this.name = name;
	}
}
