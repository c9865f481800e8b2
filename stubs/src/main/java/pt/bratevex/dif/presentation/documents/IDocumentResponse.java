// Stand-in for the framework's answer of an @OnDocument call: the file's bytes, type, name and HTTP headers.
package pt.bratevex.dif.presentation.documents;

import java.util.Map;

public interface IDocumentResponse {

	/** The document's content (read by the host to answer the request). */
	byte[] getBytes();

	String getFileName();

	/** The HTTP headers to send (mutable, e.g. Content-Disposition). */
	Map<String, String> getHeaders();

	/** The content type (e.g. "application/pdf"). */
	String getMimeType();
}
