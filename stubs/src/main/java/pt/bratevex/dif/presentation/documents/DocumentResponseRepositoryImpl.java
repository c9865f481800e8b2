// Stand-in for the framework's document answer that streams a document of the document repository.
package pt.bratevex.dif.presentation.documents;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;

/**
 * Reads the document (through the bound {@link IDocumentRepositoryManager}) when built; PDFs are shown inline.
 */
public class DocumentResponseRepositoryImpl extends AbstractDocumentResponse {

	private final byte[] bytes;

	private final Long documentId;

	public DocumentResponseRepositoryImpl(Long documentId) {
		super(null, null);
		this.documentId = documentId;

		DocumentRepositoryEntry entry;
		try {
			IDocumentRepositoryManager repository = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
			if (repository == null)
				throw new IllegalStateException("No document repository is bound");
			entry = documentId == null ? null : repository.getDocument(documentId);
		} catch (DocumentRepositoryException e) {
			throw new IllegalStateException("Document " + documentId + " could not be read: " + e.getMessage(), e);
		}
		if (entry == null)
			throw new IllegalArgumentException("Document " + documentId + " does not exist in the document repository");

		String fileName = entry.getFileName() != null ? entry.getFileName()
				: entry.getName() != null ? entry.getName() : "document-" + documentId;
		setFileName(fileName);
		setMimeType(entry.getMimeType());
		this.bytes = entry.getBytes() == null ? new byte[0] : entry.getBytes();

		if ("application/pdf".equals(getMimeType()))
			getHeaders().put("Content-Disposition", "inline;filename=\"" + fileName + "\"");
	}

	public byte[] getBytes() {
		return bytes;
	}

	public Long getDocumentId() {
		return documentId;
	}
}
