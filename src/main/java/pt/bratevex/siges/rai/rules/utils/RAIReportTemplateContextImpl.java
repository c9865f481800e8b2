/*
 * Supplies data to the "RAIReport" report template. getReportInstanceAssociatedBusinessObjectByID
 * loads a RelatorioAvaInst by id through the SIGES directory. getContextVarsForBusinessObject
 * expects such an object, since it casts to that type. It runs the single stored SQL template for
 * that report's id and exposes every column of the row as a template variable, together with the
 * current date. The template location comes from RAIConfiguration.
 */
package pt.bratevex.siges.rai.rules.utils;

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
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.model.impl.SIGESDirectoryImpl;
import pt.bratevex.siges.rai.config.RAIConfiguration;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

@ReportTemplateContextID("RAIReport")
public class RAIReportTemplateContextImpl extends AbstractFreeMarkerReportTemplateContext {
	
	public final static String REPORT_ID = "RAIReport";
	
	/**
	 * Shared by every instance and filled once by the static block. getSQLTemplates returns this
	 * map itself, not a copy.
	 */
	private static Map<String, String> sqlTemplates = new HashMap<String, String>();
	
	static {
		
		//Query com os dados do relatório
		StringBuffer areaSQL = new StringBuffer();
		areaSQL = new StringBuffer();
		areaSQL.append(" SELECT R.* \n");
		areaSQL.append(" FROM RAI.t_relatorio_ava_inst R \n");
		// The :businessKey placeholder is filled by plain text replacement in
		// getContextVarsForBusinessObject; for example, id 42 gives WHERE R.ID = 42.
		areaSQL.append(" WHERE R.ID = :businessKey");
		sqlTemplates.put("DadosRelatorio", areaSQL.toString());
	}
	
	@Override
	public void addDefaultAreasToTemplate(ReportTemplate reportTemplate)
			throws DataSetException {
		
		
		
	}

	public Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject) {
		
		Map<String, Object> map = new CaseInsensitiveHashMap<Object>();

		RelatorioAvaInst relatorioCurso = (RelatorioAvaInst) businessObject;
		
		Session session = SIGESFactory.getSession(null);		
		// wasActive tells whether a transaction was already open. This method commits or rolls
		// back only when it was not, and leaves an outer transaction to whoever opened it.
		boolean wasActive = SIGESFactory.openTransaction(null);
		
		try{
			SQLDataSet sqlDataSet = new SQLDataSet(session.connection(), sqlTemplates.get("DadosRelatorio").replace(":businessKey", relatorioCurso.getId().toString()), SQLDialect.ORACLE);		
			// Takes the single row for the report id, whose columns become the bean's attribute
			// names.
			GenericBeanAttributes bean = (GenericBeanAttributes) sqlDataSet.query().singleValue();		
			
			// This is put before the columns, so a column named now would overwrite it.
			map.put("now", DateUtils.simpleDateToString(new Date()));
			
			for(String key : bean.getAttributeNames())
				map.put(key, bean.getAttribute(key));
			
			
			if(!wasActive)
				session.getTransaction().commit();
			
		}catch (DataSetException e) {
			e.printStackTrace();
			if(!wasActive)
				session.getTransaction().rollback();
			// The transaction is rolled back first, then the error is wrapped unchecked, because
			// the method declares no checked exception.
			throw new RuntimeException(e);
		}
		
		return map;
	}

	@Override
	public IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(
			String businessKey) {
		IBeanAttributes result = null;
		
		try{
			Query<RelatorioAvaInst> query = new SIGESDirectoryImpl(null).getRAI().getRelatorioAvaInstDataSet().query();
			query.equals("id", businessKey);
			// A DataSetException is printed and swallowed, so callers receive null on failure.
			result = query.singleValue();			
		}catch (DataSetException e) {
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
		return RAIConfiguration.getInstance().getTemplatePublicacao();
	}

}
