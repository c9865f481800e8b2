// Stand-in for the DIF rules annotation @RuleGroup: marks an abstract rule group; full name is parentGroup + "." + name.
package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RuleGroup {
	String name();

	String parentGroup() default "";
}
