// Stand-in for the DIF web framework: declares a stage (page) of a service.
package pt.bratevex.dif.dem.annotations.entities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StageDefinition {
	String name() default "";

	/** The simple class name of the @ServiceDefinition class (case-insensitive). */
	String service();
}
