// Stand-in for the DIF report template context: what a kind of report (FUC, RUC, RTC...) adds to the engine.
package pt.bratevex.dif.reporting.engine;

import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * A report template context is registered under its {@link pt.bratevex.dif.reporting.engine.types.ReportTemplateContextID}
 * (see {@link ReportTemplateManager#addBind}). Templates keep that id; instances keep the business key of the object they report on.
 */
public interface IReportTemplateContext {

	/** Inserts the context's default areas (and their SQL) into a new template. */
	void addDefaultAreasToTemplate(ReportTemplate reportTemplate) throws DataSetException;

	/** @return the FreeMarker variables of the business object an instance reports on */
	Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject);

	/** @return the business object of an instance's business key, or null */
	IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(String businessKey);

	/** @return name -> SQL (with the ":businessKey" placeholder) offered to the areas; may be null */
	Map<String, String> getSQLTemplates();

	/** @return the location of the publishing template */
	String getTemplateURL() throws ConfigurationException;

	/** @return id -> profile of the users that may be given access to areas */
	Map<String, IReportUserProfile> getAvailableUserProfiles();

	/** Last step of a generation: may add entries derived from the rendered areas ({@link ReportTemplateManager#PUBLISHED_REPORT_AREAS_ID}). */
	Map<String, Object> translateFinalResults(Map<String, Object> finalResults);

	/** @return a title for a new instance of the business key, or null */
	String getReportInstanceContextTitle(String businessKey);
}
