package pt.bratevex.siges.entities.rap.home;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

/**
 * Service of the rapnet home stage, which names it as raphomeservice. It has no access control.
 */
@ServiceDefinition(name = "Início Relatório Atividade Pedagógica", application = "rapnet")
public class RAPHomeService {

}
