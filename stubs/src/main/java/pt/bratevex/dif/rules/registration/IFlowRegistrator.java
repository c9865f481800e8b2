// Stand-in for the DIF flow registrator contract (bound in IoC by each application module).
package pt.bratevex.dif.rules.registration;

public interface IFlowRegistrator {

	void registerFlow(ClassesRegistry classesRegistry);
}
