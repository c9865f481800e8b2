// Stand-in for the DIF rule registrator contract (bound in IoC by each application module).
package pt.bratevex.dif.rules.registration;

public interface IRulesRegistrator {

	void registerRules(ClassesRegistry classesRegistry);
}
