// Stand-in for the DIF document repository's implementation: Hibernate on the DIF repository session.
package pt.bratevex.dif.utils.extensions.document;

import java.util.Date;

import org.hibernate.Session;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;

/**
 * Each call joins the thread's DIF transaction, or runs in one of its own.
 */
public class DocumentRepositoryManagerImpl implements IDocumentRepositoryManager {

	private interface Work<T> {
		T run(Session session) throws Exception;
	}

	private <T> T inTransaction(String what, Work<T> work) throws DocumentRepositoryException
	{
		boolean wasActive = DIFRepositoryFactory.openTransaction();
		Session session = DIFRepositoryFactory.getSession();

		try {
			T result = work.run(session);

			if (!wasActive)
				session.getTransaction().commit();

			return result;
		} catch (Exception e) {
			if (!wasActive && session.getTransaction().isActive())
				session.getTransaction().rollback();

			throw new DocumentRepositoryException(what + ": " + e.getMessage(), e);
		}
	}

	@Override
	public DocumentRepositoryEntry addDocument(final DocumentRepositoryEntry entry) throws DocumentRepositoryException
	{
		if (entry == null)
			throw new DocumentRepositoryException("No document to add");

		return inTransaction("Cannot add the document", session -> {
			DocumentRepositoryEntry stored = entry;

			if (stored.getId() != null) {
				// A copy of an entry read earlier: store it as a new document
				stored = copy(entry);
			}
			if (stored.getCreationDate() == null)
				stored.setCreationDate(new Date());

			session.save(stored);
			session.flush();

			return stored;
		});
	}

	private static DocumentRepositoryEntry copy(DocumentRepositoryEntry entry)
	{
		DocumentRepositoryEntry copy = new DocumentRepositoryEntry();
		copy.setBytes(entry.getBytes());
		copy.setCreatorID(entry.getCreatorID());
		copy.setDescription(entry.getDescription());
		copy.setFileName(entry.getFileName());
		copy.setMimeType(entry.getMimeType());
		copy.setName(entry.getName());

		return copy;
	}

	@Override
	public DocumentRepositoryEntry getDocument(final Long id) throws DocumentRepositoryException
	{
		if (id == null)
			return null;

		return inTransaction("Cannot read document " + id, session -> (DocumentRepositoryEntry) session.get(DocumentRepositoryEntry.class, id));
	}

	@Override
	public void deleteDocument(final Long id) throws DocumentRepositoryException
	{
		if (id == null)
			return;

		inTransaction("Cannot delete document " + id, session -> {
			Object entry = session.get(DocumentRepositoryEntry.class, id);

			if (entry != null) {
				session.delete(entry);
				session.flush();
			}

			return null;
		});
	}
}
