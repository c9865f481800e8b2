// Stand-in for the DIF document repository: files kept in the table DIF.DOCUMENT_REPOSITORY.
package pt.bratevex.dif.utils.extensions.document;

public interface IDocumentRepositoryManager {

	/** Stores a new document. @return the stored entry, with its id */
	DocumentRepositoryEntry addDocument(DocumentRepositoryEntry entry) throws DocumentRepositoryException;

	/** @return the document of that id, or null */
	DocumentRepositoryEntry getDocument(Long id) throws DocumentRepositoryException;

	/** Deletes the document of that id (nothing when absent). */
	void deleteDocument(Long id) throws DocumentRepositoryException;
}
