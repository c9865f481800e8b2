// Stand-in helper of the framework's document answers: file name, content type and headers.
package pt.bratevex.dif.presentation.documents;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractDocumentResponse implements IDocumentResponse {

	private String fileName;

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private String mimeType;

	protected AbstractDocumentResponse(String fileName, String mimeType) {
		this.fileName = fileName;
		this.mimeType = mimeType;
	}

	/** "pdf", "json", "PDF"... as a content type; full types are kept. */
	protected static String toContentType(String mimeType, String fileName) {
		String type = mimeType;
		if ((type == null || type.trim().isEmpty()) && fileName != null && fileName.contains("."))
			type = fileName.substring(fileName.lastIndexOf('.') + 1);
		if (type == null || type.trim().isEmpty())
			return "application/octet-stream";
		if (type.contains("/"))
			return type;

		switch (type.trim().toLowerCase(Locale.ROOT)) {
			case "pdf":
				return "application/pdf";
			case "json":
				return "application/json";
			case "xml":
				return "application/xml";
			case "html":
			case "htm":
				return "text/html";
			case "txt":
			case "text":
				return "text/plain";
			case "csv":
				return "text/csv";
			case "zip":
				return "application/zip";
			default:
				return "application/" + type.trim().toLowerCase(Locale.ROOT);
		}
	}

	public String getFileName() {
		return fileName;
	}

	public Map<String, String> getHeaders() {
		if (!headers.containsKey("Content-Disposition") && fileName != null && !fileName.isEmpty())
			headers.put("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
		return headers;
	}

	public String getMimeType() {
		return toContentType(mimeType, fileName);
	}

	protected void setFileName(String fileName) {
		this.fileName = fileName;
	}

	protected void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
