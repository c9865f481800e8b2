/*
 * Binds ISIGESInstanceInitializer to SIGESInstanceInitializerImpl under the id
 * SIGESInstanceInitializer as a singleton, so lookups of that interface share one initializer
 * instance.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.siges.model.impl.SIGESInstanceInitializerImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Binds the SIGES instance initializer that @InjectSIGES and the applications use.
 */
public class SIGESModelIoCModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder)
	{
		binder.bind(ISIGESInstanceInitializer.class, SIGESInstanceInitializerImpl.class).withId("SIGESInstanceInitializer").asSingleton();
	}
}
