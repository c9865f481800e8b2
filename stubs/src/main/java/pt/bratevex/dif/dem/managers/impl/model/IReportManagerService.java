// Stand-in for the DIF report engine's DAO: datasets of the report tables (schema DIF).
package pt.bratevex.dif.dem.managers.impl.model;

import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceDocument;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateAreaSql;
import pt.bratevex.dif.model.dataset.IDataSet;

/**
 * The datasets work on {@link DIFRepositoryFactory#getSession()}; callers open and commit its transaction.
 */
public interface IReportManagerService {

	IDataSet<ReportTemplate> getReportTemplateDataSet();

	IDataSet<ReportTemplateArea> getReportTemplateAreaDataSet();

	IDataSet<ReportTemplateAreaSql> getReportTemplateAreaSqlDataSet();

	IDataSet<ReportInstance> getReportInstanceDataSet();

	IDataSet<ReportInstanceArea> getReportInstanceAreaDataSet();

	IDataSet<ReportInstanceDocument> getReportInstanceDocumentDataSet();
}
