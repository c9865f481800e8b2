// Stand-in for the DIF web framework: restricts a service to users of the given groups.
package pt.bratevex.dif.dem.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AccessControl {
	/** Group ids; each element may hold several, comma-separated. */
	String[] groups();
}
