/*
 * Supplies the FreeMarker report context registered as "RTCReport": from a report business object
 * it loads that report's full table row through one SQL template and exposes each column, plus the
 * current date, as template variables. getReportInstanceAssociatedBusinessObjectByID turns a
 * business key into the report object, getContextVarsForBusinessObject turns that object into
 * variables, and getTemplateURL reads the template location from RTCConfiguration. The SQL
 * template map is static, filled once at class load and shared by all instances.
 */
package pt.bratevex.siges.rtc.rules.utils;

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
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.impl.SIGESDirectoryImpl;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

@ReportTemplateContextID("RTCReport")
public class RTCReportTemplateContextImpl extends AbstractFreeMarkerReportTemplateContext {
	public static final String REPORT_ID = "RTCReport";

	/**
	 * Static and returned as is by getSQLTemplates, so every caller sees this same map.
	 */
	private static Map<String, String> sqlTemplates = new HashMap<String, String>();

	static {
		StringBuffer areaSQL = new StringBuffer();
		areaSQL = new StringBuffer();
		areaSQL.append(" SELECT R.* \n");
		areaSQL.append(" FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO R \n");
		// The :businessKey placeholder is filled by plain text replacement with the report id in
		// getContextVarsForBusinessObject, not bound as a query parameter.
		areaSQL.append(" WHERE R.ID = :businessKey");
		sqlTemplates.put("DadosRelatorio", areaSQL.toString());
	}


	public void addDefaultAreasToTemplate(ReportTemplate reportTemplate) throws DataSetException {
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject) {

		// Case-insensitive keys let templates refer to columns without matching the case the
		// database returns.
		Map<String, Object> map = new CaseInsensitiveHashMap();
		RelatorioTecnicoCientifico relatorioCurso = (RelatorioTecnicoCientifico) businessObject;
		Session session = SIGESFactory.getSession(null);
		// wasActive records whether a transaction was already open; this method commits or rolls
		// back only a transaction it opened itself and leaves a caller's transaction to the
		// caller.
		boolean wasActive = SIGESFactory.openTransaction(null);
		try {
			SQLDataSet sqlDataSet = new SQLDataSet(session.connection(), 
								sqlTemplates.get("DadosRelatorio").replace(":businessKey", relatorioCurso.getId().toString()), 
								SQLDialect.ORACLE);
			
			GenericBeanAttributes bean = (GenericBeanAttributes) sqlDataSet.query().singleValue();
			
			map.put("now", DateUtils.simpleDateToString(new Date()));

			// Columns are copied after "now", so a column named NOW (in any case, given the map)
			// would replace the date value.
			for (String key : bean.getAttributeNames()) {
				map.put(key, bean.getAttribute(key));
			}

			if (!wasActive)
				session.getTransaction().commit();

		} catch (DataSetException e) {
			e.printStackTrace();
			if (!wasActive)
				session.getTransaction().rollback();
			// The checked DataSetException is rethrown unchecked so the method signature stays
			// free of it.
			throw new RuntimeException(e);
		}

		return map;
	}


	/**
	 * Returns null when the query throws DataSetException; the error is only printed.
	 */
	public IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(String businessKey) {
		IBeanAttributes result = null;

		try {
			Query<RelatorioTecnicoCientifico> query = new SIGESDirectoryImpl(null).getRTC().getRelatorioTecnicoCientificoDataSet().query();
			query.equals("id", businessKey);
			result = (IBeanAttributes) query.singleValue();
		} catch (DataSetException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public Map<String, String> getSQLTemplates() {
		return sqlTemplates;
	}
	
	public String getTemplateURL() throws ConfigurationException {
		return RTCConfiguration.getInstance().getTemplatePublicacao();
	}
	
}
