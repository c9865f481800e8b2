// Stand-in for the framework's document answer rendered from a FreeMarker template text and its variables.
package pt.bratevex.dif.presentation.documents;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import pt.bratevex.utils.documents.exception.DocumentException;

/**
 * Renders the template text with FreeMarker; the variables' beans are read through their getters.
 */
public class DocumentResponseTemplateEngineImpl extends AbstractDocumentResponse {

	private static final Configuration CONFIGURATION = createConfiguration();

	private final String templateSource;

	private final Map<String, Object> variables;

	public DocumentResponseTemplateEngineImpl(String name, String templateSource, Map<String, Object> variables) {
		super(name, "text/html");
		this.templateSource = templateSource == null ? "" : templateSource;
		this.variables = variables == null ? new HashMap<String, Object>() : variables;
	}

	private static Configuration createConfiguration() {
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);
		configuration.setDefaultEncoding("UTF-8");
		configuration.setObjectWrapper(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_32).build());
		configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		configuration.setLogTemplateExceptions(false);
		configuration.setNumberFormat("computer");
		return configuration;
	}

	public byte[] getBytes() {
		try {
			return getResultAsString().getBytes(StandardCharsets.UTF_8);
		} catch (IOException | DocumentException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The rendered text. */
	public String getResultAsString() throws IOException, DocumentException {
		try {
			Template template = new Template(getFileName() == null ? "template" : getFileName(), new StringReader(templateSource),
					CONFIGURATION);
			StringWriter out = new StringWriter();
			template.process(variables, out);
			return out.toString();
		} catch (TemplateException e) {
			throw new DocumentException("Template \"" + getFileName() + "\" could not be rendered: " + e.getMessage(), e);
		}
	}
}
