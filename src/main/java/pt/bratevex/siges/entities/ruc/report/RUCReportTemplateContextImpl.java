package pt.bratevex.siges.entities.ruc.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateAreaSql;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.reporting.engine.AbstractFreeMarkerReportTemplateContext;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.reporting.engine.types.ReportTemplateContextID;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.impl.SIGESDirectoryImpl;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * FreeMarker report context for curricular unit reports (Ruc), asked for by ConfiguracaoRucRules as
 * "RUCReport". It adds one default area that identifies the curricular unit, and builds the
 * variables each report instance sees.
 */
@ReportTemplateContextID(RUCReportTemplateContextImpl.REPORT_ID)
public class RUCReportTemplateContextImpl extends AbstractFreeMarkerReportTemplateContext {

	/**
	 * The context ID annotation refers to this constant, so both always name the same report.
	 */
	public static final String REPORT_ID = "RUCReport";

	/**
	 * Shared by all instances and filled once by the static block. Each key must match the name
	 * given to a ReportTemplateAreaSql row.
	 */
	private static Map<String, String> sqlTemplates = new HashMap<String, String>();

	/**
	 * Content of the default identification area. It reads only the variables built by
	 * getContextVarsForBusinessObject.
	 */
	private static final String IDENTIFICACAO_TEMPLATE =
			"<p><b>Unidade curricular:</b> ${descricaoDisciplina!\"\"} [${codeDiscip!\"\"}]</p>\n"
			+ "<p><b>Curso:</b> ${nomeCurso!\"\"}</p>\n"
			+ "<p><b>Instituição:</b> ${descInstituicao!\"\"}</p>\n"
			+ "<p><b>Ano letivo:</b> ${anoLectivoFormatado!\"\"} <b>Período:</b> ${codePeriodo!\"\"}</p>\n";

	static {
		StringBuffer areaSQL = new StringBuffer();
		areaSQL.append("SELECT R.* \n");
		areaSQL.append("  FROM RUC.T_RUC R \n");
		// The :businessKey placeholder is filled by string replacement.
		areaSQL.append(" WHERE R.ID = :businessKey");

		sqlTemplates.put("DadosRuc", areaSQL.toString());
	}

	/**
	 * A new model gets the identification area at position 1, with the RUC row as its SQL.
	 */
	@Override
	public void addDefaultAreasToTemplate(ReportTemplate reportTemplate) throws DataSetException {
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Identificação da Unidade Curricular");
		area.setShowTitle(true);
		area.setType(AreaType.FREE_MARKER.getDBRepresentation());
		area.setContent(IDENTIFICACAO_TEMPLATE);
		area.setCustomizable(false);
		area.setMandatory(false);
		area.setPosition(1L);
		area.setPrivate_(false);
		area = getDBService().getReportTemplateAreaDataSet().insert(area);

		ReportTemplateAreaSql areaSql = new ReportTemplateAreaSql();
		// This name must equal the sqlTemplates key read on the next line.
		areaSql.setName("DadosRuc");
		areaSql.setSql(sqlTemplates.get("DadosRuc"));
		areaSql.setSqlDataSource(null);
		areaSql.setReportTemplateArea(area);
		getDBService().getReportTemplateAreaSqlDataSet().insert(areaSql);
	}

	/**
	 * Builds the template variables: the school year, curricular unit, course, institution and
	 * period of the RUC, "now", then every column of the RUC row in a case-insensitive map. On a
	 * query failure the map is returned without the columns.
	 */
	@Override
	public Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject) {

		Map<String, Object> map = new CaseInsensitiveHashMap<Object>();
		Ruc ruc = (Ruc) businessObject;

		String codeLectivo = ruc.getTableLectivo().getCodeLectivo();
		map.put("anoLectivo", codeLectivo);
		map.put("anoLectivoFormatado", SIGESStoredProcedures.getAnoLectivoDescription(codeLectivo));
		map.put("codeDiscip", ruc.getTableDiscip().getCodeDiscip());
		map.put("descricaoDisciplina", ruc.getTableDiscip().getDescDiscip());
		// The course and institution are optional on a RUC; templates then see an empty name or
		// "Geral".
		map.put("nomeCurso", ruc.getCursos() != null ? ruc.getCursos().getNameCurso() : "");
		map.put("descInstituicao", ruc.getTableInstituic() != null ? ruc.getTableInstituic().getDescInstituic() : "Geral");
		map.put("codePeriodo", ruc.getTablePeriodos() != null ? ruc.getTablePeriodos().getCodePeriodo() : "");
		map.put("now", DateUtils.simpleDateToString(new Date()));

		Session session = SIGESFactory.getSession(null);
		// wasActive is true when a transaction was already open. Commit and rollback run only when
		// this method opened it, leaving a caller's transaction alone.
		boolean wasActive = SIGESFactory.openTransaction(null);

		try {
			SQLDataSet sqlDataSet = new SQLDataSet(session.connection(),
					sqlTemplates.get("DadosRuc").replace(":businessKey", ruc.getId().toString()), SQLDialect.ORACLE);
			GenericBeanAttributes bean = (GenericBeanAttributes) sqlDataSet.query().singleValue();

			// Columns are copied last, so a column with the same case-insensitive name replaces
			// the entry above.
			if (bean != null) {
				for (String key : bean.getAttributeNames()) {
					map.put(key, bean.getAttribute(key));
				}
			}

			if (!wasActive) {
				session.getTransaction().commit();
			}
		} catch (DataSetException e) {
			e.printStackTrace();
			if (!wasActive) {
				session.getTransaction().rollback();
			}
		}

		return map;
	}

	/**
	 * Looks the RUC up by id with the relations the context variables read; null when the query
	 * fails or nothing matches.
	 */
	@Override
	public IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(String businessKey) {
		IBeanAttributes result = null;
		try {
			Query<Ruc> query = (new SIGESDirectoryImpl(null)).getRUC().getRucDataSet().query();
			query.addJoin(Ruc.FK().tableDiscip(), JoinType.NORMAL);
			query.addJoin(Ruc.FK().tableLectivo(), JoinType.NORMAL);
			query.addJoin(Ruc.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
			query.addJoin(Ruc.FK().cursos(), JoinType.LEFT_OUTER_JOIN);
			query.addJoin(Ruc.FK().tablePeriodos(), JoinType.LEFT_OUTER_JOIN);
			query.equals("id", businessKey);
			result = query.singleValue();
		} catch (DataSetException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the shared static map itself.
	 */
	@Override
	public Map<String, String> getSQLTemplates() {
		return sqlTemplates;
	}

	@Override
	public String getTemplateURL() throws ConfigurationException {
		return RUCConfiguration.getInstance().getTemplatePublicacaoRuc();
	}

}
