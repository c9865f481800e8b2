/*
 * Empty class whose annotation alone declares a service of the rucnet application.
 */
package pt.bratevex.siges.entities.ruc.home;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(
		name = "In\u00EDcio RUC",
		application = "rucnet"
		)
public class RUCHomeService {

}
