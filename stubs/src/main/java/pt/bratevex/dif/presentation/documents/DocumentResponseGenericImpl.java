// Stand-in for the framework's document answer built from a stream of bytes.
package pt.bratevex.dif.presentation.documents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class DocumentResponseGenericImpl extends AbstractDocumentResponse {

	private byte[] bytes = new byte[0];

	public DocumentResponseGenericImpl(String fileName, String mimeType) {
		super(fileName, mimeType);
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** Reads the whole stream now. */
	public void setData(InputStream data) {
		if (data == null) {
			bytes = new byte[0];
			return;
		}
		try (InputStream in = data) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			bytes = out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setData(byte[] data) {
		bytes = data == null ? new byte[0] : data;
	}
}
