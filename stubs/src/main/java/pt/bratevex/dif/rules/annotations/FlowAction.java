// Stand-in for the DIF rules annotation @FlowAction: a flow action guarded by a condition rule.
package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FlowAction {
	/** Defaults to the method name. */
	String name() default "";

	String description() default "";

	/** "<rule group full name>.<rule name>", evaluated before the action runs; empty = no condition. */
	String conditionRule() default "";
}
