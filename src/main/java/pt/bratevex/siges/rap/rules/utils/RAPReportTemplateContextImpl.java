/*
 * Supplies a report engine with the variables for one report: it looks up the business object by
 * key, reruns a stored SQL template for that object's id, and exposes every returned column plus
 * the current date. The SQL map is static and shared by all instances, and the template location
 * comes from configuration.
 */
package pt.bratevex.siges.rap.rules.utils;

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
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.model.impl.SIGESDirectoryImpl;
import pt.bratevex.siges.rap.config.RAPConfiguration;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

@ReportTemplateContextID("RAPReport")
public class  RAPReportTemplateContextImpl extends AbstractFreeMarkerReportTemplateContext {
	
	public static final String REPORT_ID = "RAPReport";
	
	/**
	 * Shared by every instance and filled once in the static block; getSQLTemplates hands out this
	 * same map.
	 */
	private static Map<String,String> sqlTemplates = new HashMap<String,String>();
	 
	static {
		StringBuffer areaSQL = new StringBuffer();
		
		
		// Query para obter os dados do relatorio
        areaSQL = new StringBuffer();
		areaSQL.append(" SELECT R.* \n");
        areaSQL.append(" FROM RAP.t_relatorio_ativid_pedagogica R \n");
        // The :businessKey placeholder is not bound as a parameter;
        // getContextVarsForBusinessObject replaces it textually with the report id.
        areaSQL.append(" WHERE R.ID = :businessKey");
        sqlTemplates.put("DadosRelatorio", areaSQL.toString());
 
		
	}
	
	@Override
	public void addDefaultAreasToTemplate(ReportTemplate reportTemplate) throws DataSetException {
	}

	 
	@Override
	public Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject) {
		

		// Case-insensitive keys let templates refer to column names regardless of the case the
		// database returns.
		Map<String,Object> map = new CaseInsensitiveHashMap();
		
		// The cast assumes the engine passes the object obtained from
		// getReportInstanceAssociatedBusinessObjectByID; any other type throws ClassCastException.
		RelatorioAtividPedagogica relatorioCurso = (RelatorioAtividPedagogica) businessObject;
		
		
		 
		Session session = SIGESFactory.getSession(null);
		// Records whether a transaction was already open so that this method only commits or rolls
		// back one it started itself.
		boolean wasActive = SIGESFactory.openTransaction(null);

		try {
			SQLDataSet sqlDataSet = new SQLDataSet(
					session.connection(),
					sqlTemplates.get("DadosRelatorio").replace(":businessKey", relatorioCurso.getId().toString()),
					SQLDialect.ORACLE);
			// The query is by primary key, so exactly one row is expected and read as a generic
			// bean of column values.
			GenericBeanAttributes bean = (GenericBeanAttributes) sqlDataSet
					.query()
					.singleValue();
			
			
			// Added before the columns, so a column also named now (in any case) overwrites the
			// date.
			map.put("now", DateUtils.simpleDateToString(new Date()));						
	 		 
			for (String key : bean.getAttributeNames()) {	 
				map.put(key, bean.getAttribute(key));
			}
			
			
			
			// Commits only when the transaction was opened here; an outer transaction is left for
			// its owner to finish.
			if (!wasActive)
				session.getTransaction().commit();

		} catch (DataSetException e) {
			e.printStackTrace();

			if (!wasActive)
				session.getTransaction().rollback();
			// The data-set failure is rethrown unchecked, so the caller gets no partial map.
			throw new RuntimeException(e);
		}
		
	
		return map;
	}

	 
	@Override
	public IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(String businessKey) {
		// Stays null when the query fails, as the exception is only printed.
		IBeanAttributes result = null;

		try {
			Query<RelatorioAtividPedagogica> query = new SIGESDirectoryImpl(null).getRAP()
					.getRelatorioAtividPedagogicaDataSet().query();

			query.equals("id",businessKey);

			result = query.singleValue();
		} catch (DataSetException e) {
			e.printStackTrace();
		}

		return result;

	}

	@Override
	public Map<String, String> getSQLTemplates() {
		return sqlTemplates;
	}

	@Override
	public String getTemplateURL() throws ConfigurationException {
		return RAPConfiguration.getInstance().getTemplatePublicacao();
	}
 
}
