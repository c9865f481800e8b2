// Stand-in for the maker's utility library: refines a binding made through IoCBinder.
package pt.bratevex.utils.ioc.modules;

/**
 * Sets the id and scope of one binding.
 */
public interface IoCBindingBuilder {

	IoCBindingBuilder withId(String id);

	IoCBindingBuilder asSingleton();
}
