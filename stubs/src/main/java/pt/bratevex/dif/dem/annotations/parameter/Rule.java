// Stand-in for the DIF web framework: a validation rule on a stage parameter.
package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Rule {
	/** "dependent": when this parameter equals the value (before ":"), the listed parameters are required. */
	String ruleId();

	String parameters() default "";

	String value() default "";
}
