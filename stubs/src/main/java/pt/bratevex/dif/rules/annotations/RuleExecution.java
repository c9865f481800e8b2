// Stand-in for the DIF rules annotation @RuleExecution: a rule answering a RuleResult or a value.
package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RuleExecution {
	String name();

	String description() default "";
}
