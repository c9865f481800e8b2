// Stand-in for the DIF web framework: field that receives the SIGES instance.
package pt.bratevex.dif.dem.annotations.siges;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectSIGES {
}
