// Stand-in for the DIF annotation naming a report template context (the id templates keep).
package pt.bratevex.dif.reporting.engine.types;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReportTemplateContextID {
	String value();
}
