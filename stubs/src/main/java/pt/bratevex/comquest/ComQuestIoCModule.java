// Stand-in for the survey system: its IoC bindings (IComQuestService).
package pt.bratevex.comquest;

import pt.bratevex.comquest.model.ComQuestServiceImpl;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class ComQuestIoCModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder)
	{
		binder.bind(IComQuestService.class, ComQuestServiceImpl.class).withId("ComQuestService").asSingleton();
	}
}
