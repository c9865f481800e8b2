// Stand-in for the DIF reporting module's IoC bindings: report DAO, document repository, content service.
package pt.bratevex.dif.reporting;

import pt.bratevex.dif.content.model.IDocumentsService;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.ReportManagerServiceImpl;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryManagerImpl;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class DIFReportingIoCModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder)
	{
		binder.bind(IReportManagerService.class, ReportManagerServiceImpl.class).withId("ReportManagerService").asSingleton();
		binder.bind(IDocumentRepositoryManager.class, DocumentRepositoryManagerImpl.class).withId("DocumentRepositoryManager")
				.asSingleton();
		binder.bind(IDocumentsService.class, DocumentsServiceImpl.class).withId("DocumentsService").asSingleton();
	}
}
