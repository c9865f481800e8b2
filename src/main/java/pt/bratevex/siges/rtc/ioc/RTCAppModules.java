/*
 * Registers the RTC module with the IoC container: configure binds the rule registrator, flow
 * registrator and state notification alert executor under framework interfaces with fixed ids,
 * then hands the binder to ReportTemplateManager with the report template context class.
 */
package pt.bratevex.siges.rtc.ioc;

import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.rtc.alertas.NotificacaoEstadoRTC;
import pt.bratevex.siges.rtc.rules.utils.RTCReportTemplateContextImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Binds the RTC rule and flow registrators, the state notification alert and the report template context
 */
public class RTCAppModules implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IRulesRegistrator.class, RTCRuleRegistrator.class).withId("RTCRules");
		binder.bind(IFlowRegistrator.class, RTCFlowRegistrator.class).withId("RTCFlows");
		// Only this binding is marked singleton, so one alert executor instance is shared.
		binder.bind(INetpaAlertaExecutor.class, NotificacaoEstadoRTC.class).withId("NotificacaoEstadoRTC").asSingleton();

		ReportTemplateManager.addBind(RTCReportTemplateContextImpl.class,binder);
	}
}
