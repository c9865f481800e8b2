// Stand-in for the DIF base of the FreeMarker report template contexts (the report DAO and the defaults).
package pt.bratevex.dif.reporting.engine;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.reporting.engine.types.ReportTemplateContextID;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Base of the program's report contexts. Areas of type FREE_MARKER are FreeMarker templates that
 * {@link ReportTemplateManager#generate} fills with {@link #getContextVarsForBusinessObject} plus the rows of the area's SQL.
 */
public abstract class AbstractFreeMarkerReportTemplateContext implements IReportTemplateContext {

	public abstract void addDefaultAreasToTemplate(ReportTemplate reportTemplate) throws DataSetException;

	public abstract Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject);

	public abstract IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(String businessKey);

	public abstract Map<String, String> getSQLTemplates();

	public abstract String getTemplateURL() throws ConfigurationException;

	/** @return the report DAO (areas, SQL, instances) */
	public IReportManagerService getDBService()
	{
		return DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);
	}

	/** @return the id of this context (its {@link ReportTemplateContextID}), or the class name */
	public String getContextID()
	{
		ReportTemplateContextID id = getClass().getAnnotation(ReportTemplateContextID.class);

		if (id == null && getClass().getSuperclass() != null)
			id = getClass().getSuperclass().getAnnotation(ReportTemplateContextID.class);

		return id == null ? getClass().getName() : id.value();
	}

	@Override
	public Map<String, IReportUserProfile> getAvailableUserProfiles()
	{
		return new HashMap<String, IReportUserProfile>();
	}

	@Override
	public Map<String, Object> translateFinalResults(Map<String, Object> finalResults)
	{
		return finalResults;
	}

	@Override
	public String getReportInstanceContextTitle(String businessKey)
	{
		return null;
	}
}
