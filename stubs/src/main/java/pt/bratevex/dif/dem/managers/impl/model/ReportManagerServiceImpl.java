// Stand-in for the DIF report engine's DAO implementation: Hibernate datasets on the DIF repository session.
package pt.bratevex.dif.dem.managers.impl.model;

import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceDocument;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateAreaSql;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

public class ReportManagerServiceImpl implements IReportManagerService {

	private final IDataSet<ReportTemplate> reportTemplateDataSet = new HibernateDataSet<ReportTemplate>(ReportTemplate.class,
			DIFRepositoryFactory::getSession);
	private final IDataSet<ReportTemplateArea> reportTemplateAreaDataSet = new HibernateDataSet<ReportTemplateArea>(
			ReportTemplateArea.class, DIFRepositoryFactory::getSession);
	private final IDataSet<ReportTemplateAreaSql> reportTemplateAreaSqlDataSet = new HibernateDataSet<ReportTemplateAreaSql>(
			ReportTemplateAreaSql.class, DIFRepositoryFactory::getSession);
	private final IDataSet<ReportInstance> reportInstanceDataSet = new HibernateDataSet<ReportInstance>(ReportInstance.class,
			DIFRepositoryFactory::getSession);
	private final IDataSet<ReportInstanceArea> reportInstanceAreaDataSet = new HibernateDataSet<ReportInstanceArea>(
			ReportInstanceArea.class, DIFRepositoryFactory::getSession);
	private final IDataSet<ReportInstanceDocument> reportInstanceDocumentDataSet = new HibernateDataSet<ReportInstanceDocument>(
			ReportInstanceDocument.class, DIFRepositoryFactory::getSession);

	@Override
	public IDataSet<ReportTemplate> getReportTemplateDataSet()
	{
		return reportTemplateDataSet;
	}

	@Override
	public IDataSet<ReportTemplateArea> getReportTemplateAreaDataSet()
	{
		return reportTemplateAreaDataSet;
	}

	@Override
	public IDataSet<ReportTemplateAreaSql> getReportTemplateAreaSqlDataSet()
	{
		return reportTemplateAreaSqlDataSet;
	}

	@Override
	public IDataSet<ReportInstance> getReportInstanceDataSet()
	{
		return reportInstanceDataSet;
	}

	@Override
	public IDataSet<ReportInstanceArea> getReportInstanceAreaDataSet()
	{
		return reportInstanceAreaDataSet;
	}

	@Override
	public IDataSet<ReportInstanceDocument> getReportInstanceDocumentDataSet()
	{
		return reportInstanceDocumentDataSet;
	}
}
