/*
 * Registers the RAC services with the IoC container: the rule and flow registrators and the
 * state-change alert executor, each bound under an explicit id, plus the report template context
 * through ReportTemplateManager.
 */
package pt.bratevex.siges.rac.ioc;

import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.rac.alertas.NotificacaoEstadoRAC;
import pt.bratevex.siges.rac.rules.utils.RACReportTemplateContextImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Registos de serviços
 *
 */
public class RACAppModules implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IRulesRegistrator.class, RACRuleRegistrator.class).withId("RACRules");
		binder.bind(IFlowRegistrator.class, RACFlowRegistrator.class).withId("RACFlows");
		// Unlike the two registrators, the alert executor is also marked as a singleton.
		binder.bind(INetpaAlertaExecutor.class, NotificacaoEstadoRAC.class).withId("NotificacaoEstadoRac").asSingleton();
		ReportTemplateManager.addBind( RACReportTemplateContextImpl.class, binder);
	}

}
