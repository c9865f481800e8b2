// Stand-in for the DIF web framework: a stage field filled from a request parameter.
package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {
	String linkToForm() default "";

	/** Comma list, e.g. "required", "required,max=9999". */
	String constraints() default "";

	pt.bratevex.dif.dem.objects.parameters.ParameterScope scope() default pt.bratevex.dif.dem.objects.parameters.ParameterScope.REQUEST;

	String defaultValue() default "";
}
