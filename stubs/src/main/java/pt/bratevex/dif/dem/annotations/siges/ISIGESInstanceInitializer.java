// Stand-in for the DIF web framework: gives the SIGES instance (bound by the program's model module).
package pt.bratevex.dif.dem.annotations.siges;

import pt.bratevex.siges.SIGESException;
import pt.bratevex.siges.model.ISIGESInstance;

/**
 * Supplies the SIGES directory instance. The callers always pass null.
 */
public interface ISIGESInstanceInitializer {

	ISIGESInstance getSIGESInstance(Object context) throws SIGESException;
}
