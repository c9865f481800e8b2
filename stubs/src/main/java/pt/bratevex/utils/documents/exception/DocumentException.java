// Stand-in for the maker's utility library: failure building a document from a template.
package pt.bratevex.utils.documents.exception;

/**
 * A document could not be produced.
 */
public class DocumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentException(String message) {
		super(message);
	}

	public DocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
