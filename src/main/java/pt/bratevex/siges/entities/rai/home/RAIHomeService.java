/*
 * Empty class whose annotation registers a service for the rainet application; it has no behaviour
 * of its own.
 */
package pt.bratevex.siges.entities.rai.home;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name = "Início Relatorio Avaliação Institucional", application = "rainet")
public class RAIHomeService {

}
