/*
 * Registers the RUC module with the IoC container: the rule and flow registrators under ids
 * "RUCRules" and "RUCFlows", two alert executors as singletons, and the RUC report template
 * context through ReportTemplateManager.
 */
package pt.bratevex.siges.ruc.ioc;

import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.entities.ruc.alertas.NotificacaoEstadoRuc;
import pt.bratevex.siges.entities.ruc.alertas.NotificacaoSituacaoRuc;
import pt.bratevex.siges.entities.ruc.report.RUCReportTemplateContextImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Dependency Injection module for Modulo RUC.
 */
public class RUCAppModules implements IIoCModule {

	@Override
	public void configure(IoCBinder ioCBinder) {
		ioCBinder.bind(IRulesRegistrator.class, RUCRuleRegistrator.class).withId("RUCRules");
		ioCBinder.bind(IFlowRegistrator.class, RUCFlowRegistrator.class).withId("RUCFlows");
		// Both executors are bound to the same INetpaAlertaExecutor interface and are told apart
		// only by their ids, which repeat their class names.
		ioCBinder.bind(INetpaAlertaExecutor.class, NotificacaoEstadoRuc.class).withId("NotificacaoEstadoRuc").asSingleton();
		ioCBinder.bind(INetpaAlertaExecutor.class, NotificacaoSituacaoRuc.class).withId("NotificacaoSituacaoRuc").asSingleton();
		ReportTemplateManager.addBind(RUCReportTemplateContextImpl.class, ioCBinder);
	}
}
