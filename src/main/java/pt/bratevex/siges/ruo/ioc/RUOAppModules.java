/*
 * Registers the RUO bindings with the IoC binder. The rule and flow registrators go under the ids
 * "RUORules" and "RUOFlows", and NotificacaoEstadoRUO goes as a singleton alert executor.
 * ReportTemplateManager adds the binding for the RUO report template context.
 */
package pt.bratevex.siges.ruo.ioc;

import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.ruo.alertas.NotificacaoEstadoRUO;
import pt.bratevex.siges.ruo.rules.utils.RUOReportTemplateContextImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class RUOAppModules implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IRulesRegistrator.class, RUORuleRegistrator.class).withId("RUORules");
		binder.bind(IFlowRegistrator.class, RUOFlowRegistrator.class).withId("RUOFlows");
		
		// asSingleton means one shared executor instance for every lookup of this id.
		binder.bind(INetpaAlertaExecutor.class, NotificacaoEstadoRUO.class).withId("NotificacaoEstadoRUO").asSingleton();	
		
		ReportTemplateManager.addBind(RUOReportTemplateContextImpl.class, binder);
	}

}
