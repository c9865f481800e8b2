// Stand-in for the maker's utility library: a module that declares IoC bindings.
package pt.bratevex.utils.ioc.modules;

/**
 * Declares bindings on the given binder.
 */
public interface IIoCModule {

	void configure(IoCBinder binder);
}
