/*
 * Supplies the FreeMarker report engine with data for one organic-unit report. The engine first
 * resolves the business object by its id through getReportInstanceAssociatedBusinessObjectByID,
 * then asks getContextVarsForBusinessObject for the template variables. Those variables come from
 * one SQL template kept in a static map shared by every instance. The template location is taken
 * from the report configuration.
 */
package pt.bratevex.siges.ruo.rules.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.reporting.engine.AbstractFreeMarkerReportTemplateContext;
import pt.bratevex.dif.reporting.engine.types.ReportTemplateContextID;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.model.impl.SIGESDirectoryImpl;
import pt.bratevex.siges.ruo.config.RUOConfiguration;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Registers this context under the same id held in REPORT_ID.
 */
@ReportTemplateContextID("RUOReport")
public class RUOReportTemplateContextImpl extends AbstractFreeMarkerReportTemplateContext {
	
	/**
	 * The report ID
	 */
	public static final String REPORT_ID = "RUOReport";
	
	/**
	 * Stores query templates used by this report
	 */
	private static Map<String, String> sqlTemplates = new HashMap<String, String>();
	
	static {
		StringBuffer areaSQL = new StringBuffer();
		areaSQL = new StringBuffer();
		areaSQL.append(" SELECT R.* \n");
		areaSQL.append(" FROM RUO.T_RELATORIO_UNIDADE_ORGANICA R \n");
		// The placeholder is filled by plain text substitution in getContextVarsForBusinessObject,
		// not bound as a parameter.
		areaSQL.append(" WHERE R.ID = :businessKey");
		
		sqlTemplates.put("DadosRelatorio", areaSQL.toString());
	}
	

	@Override
	public void addDefaultAreasToTemplate(ReportTemplate reportTemplate) throws DataSetException {
		
		
		
	}

	@Override
	public Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject) {
		Map<String, Object> map = new CaseInsensitiveHashMap();
		
		// Throws ClassCastException if the engine passes any other business object type.
		RelatorioUnidadeOrganica relatorio = (RelatorioUnidadeOrganica) businessObject;
		
		Session session = SIGESFactory.getSession(null);
		// wasActive tells whether a transaction was already open, so commit and rollback below
		// happen only when this method started it.
		boolean wasActive = SIGESFactory.openTransaction(null);
		
		try {
			
			// For a report whose id is 42 the query becomes WHERE R.ID = 42.
			SQLDataSet sqlDataSet = new SQLDataSet(session.connection(), sqlTemplates.get("DadosRelatorio").replace(":businessKey", relatorio.getId().toString()), SQLDialect.ORACLE);
			
			// singleValue expects the id to match exactly one row.
			GenericBeanAttributes bean = (GenericBeanAttributes) sqlDataSet.query().singleValue();
			
			// Put before the columns, so a column named NOW in any case would replace it in this
			// case-insensitive map.
			map.put("now", DateUtils.simpleDateToString(new Date()));
			
			for(String key : bean.getAttributeNames()) {
				map.put(key, bean.getAttribute(key));
			}
			
			if(!wasActive) {
				session.getTransaction().commit();
			}
			
		} catch(DataSetException e) {
			e.printStackTrace();
			if(!wasActive) {
				session.getTransaction().rollback();
			}
			// Failures reach the engine unchecked, after the rollback.
			throw new RuntimeException(e);
		}
			
		return map;
	}

	/**
	 * @see pt.bratevex.dif.reporting.engine.IReportTemplateContext#getReportInstanceAssociatedBusinessObjectByID(java.lang.String)
	 */
	@Override
	public IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(String businessKey) {
		IBeanAttributes result = null;
		
		try {
			// Builds a query over the report dataset, filtered below on the id column.
			Query<RelatorioUnidadeOrganica> query = new SIGESDirectoryImpl(null).getRUO().getRelatorioUnidadeOrganicaDataSet().query();
			query.equals("id", businessKey);
			// On a DataSetException the trace is printed and null is returned.
			result = query.singleValue();
		} catch(DataSetException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * @see pt.bratevex.dif.reporting.engine.IReportTemplateContext#getSQLTemplates()
	 */
	@Override
	public Map<String, String> getSQLTemplates() {
		return sqlTemplates;
	}

	/**
	 * @throws ConfigurationException 
	 * @see pt.bratevex.dif.reporting.engine.IReportTemplateContext#getTemplateURL()
	 */
	@Override
	public String getTemplateURL() throws ConfigurationException {
		// May throw ConfigurationException if the configuration cannot be loaded.
		return RUOConfiguration.getInstance().getTemplatePublicacao();
	}

}
