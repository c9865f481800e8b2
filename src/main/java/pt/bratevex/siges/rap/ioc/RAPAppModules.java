/*
 * Registers the RAP module's parts with the IoC binder: a rules registrator and a flow registrator
 * under their own ids, a state-notification alert executor, and a report template context that is
 * passed to ReportTemplateManager for binding.
 */
package pt.bratevex.siges.rap.ioc;

import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.rap.alertas.NotificacaoEstadoRAP;
import pt.bratevex.siges.rap.rules.utils.RAPReportTemplateContextImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class RAPAppModules implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IRulesRegistrator.class, RAPRuleRegistrator.class).withId("RAPRules");
		binder.bind(IFlowRegistrator.class, RAPFlowRegistrator.class).withId("RAPFlows");
		// This is the only binding here marked as a singleton, so every lookup of this id shares
		// one executor instance.
		binder.bind(INetpaAlertaExecutor.class, NotificacaoEstadoRAP.class).withId("NotificacaoEstadoRAP").asSingleton();
		ReportTemplateManager.addBind(RAPReportTemplateContextImpl.class, binder);
	}

}
