/*
 * Registers the RAI module's components with the IoC binder: the rule and flow registrators under
 * their ids, the state-notification alert executor as one shared instance, and the RAI report
 * template context through ReportTemplateManager.
 */
package pt.bratevex.siges.rai.ioc;

import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.rai.alertas.NotificacaoEstadoRAI;
import pt.bratevex.siges.rai.rules.utils.RAIReportTemplateContextImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class RAIAppModules implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		
		binder.bind(IRulesRegistrator.class, RAIRuleRegistrator.class).withId("RAIRules");
		binder.bind(IFlowRegistrator.class, RAIFlowRegistrator.class).withId("Ilows");
		// asSingleton makes every lookup of this id share one executor instance.
		binder.bind(INetpaAlertaExecutor.class, NotificacaoEstadoRAI.class).withId("NotificacaoEstadoRAI").asSingleton();
		
		ReportTemplateManager.addBind(RAIReportTemplateContextImpl.class, binder);
	}


}
