/*
 * Registers the FUC application's implementations with the IoC binder: rule and flow registrators,
 * two SSO authentication interceptors, a before-dispatch interceptor, a report template context
 * and two digital signature handlers. Each binding pairs an interface with a concrete class under
 * a string id, so several implementations of one interface can be registered side by side and told
 * apart by that id.
 */
package pt.bratevex.siges.fuc.ioc;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorAuthentication;
import pt.bratevex.dif.controller.interceptors.IDIFInterceptorBeforeDispatch;
import pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business.IBusinessDigitalSignature;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.digitalsignature.FUCPrivadaBusinessDigitalSignature;
import pt.bratevex.siges.digitalsignature.RelatoriosQualidadeBusinessDigitalSignature;
import pt.bratevex.siges.entities.fuc.authentication.FUCAuthenticationSSOImpl;
import pt.bratevex.siges.entities.fuc.authentication.RUCAuthenticationSSOImpl;
import pt.bratevex.siges.entities.fuc.interceptor.FUCAppDIFInterceptor;
import pt.bratevex.siges.entities.fuc.report.FUCReportTemplateContextImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class FUCAppModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		
		binder.bind(IRulesRegistrator.class, FUCRuleRegistrator.class).withId("FUCRules");
		binder.bind(IFlowRegistrator.class, FUCFlowRegistrator.class).withId("FUCFlows");
		// Only the two authentication bindings ask for a single shared instance; no other binding
		// here sets a scope.
		binder.bind(IDIFInterceptorAuthentication.class, FUCAuthenticationSSOImpl.class).withId("FUCAuthenticationSSO").asSingleton();
		binder.bind(IDIFInterceptorAuthentication.class, RUCAuthenticationSSOImpl.class).withId("RUCAuthenticationSSO").asSingleton();
		// The id is the class's simple name, so renaming the class changes the registered id.
		binder.bind(IDIFInterceptorBeforeDispatch.class, FUCAppDIFInterceptor.class).withId(FUCAppDIFInterceptor.class.getSimpleName());
		
		// The report template context is bound through ReportTemplateManager, which receives the
		// binder, instead of with a direct bind call here.
		ReportTemplateManager.addBind(FUCReportTemplateContextImpl.class, binder);
		
		// Both signature handlers share the IBusinessDigitalSignature interface and differ only by
		// id.
		binder.bind(IBusinessDigitalSignature.class, RelatoriosQualidadeBusinessDigitalSignature.class).withId("RELATORIOSQUALIDADE-Accreditation");
		binder.bind(IBusinessDigitalSignature.class, FUCPrivadaBusinessDigitalSignature.class).withId("FUC-Privada-Accreditation");
	}

}
