// Stand-in for the maker's utility library: receives the bindings of an IIoCModule.
package pt.bratevex.utils.ioc.modules;

/**
 * Binds an interface to an implementation class; the returned builder sets the binding id
 * (default: the implementation's simple name) and the singleton flag.
 */
public interface IoCBinder {

	<I> IoCBindingBuilder bind(Class<I> interfaceClass, Class<? extends I> implementationClass);
}
