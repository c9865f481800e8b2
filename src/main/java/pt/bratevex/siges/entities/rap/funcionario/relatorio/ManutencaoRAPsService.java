package pt.bratevex.siges.entities.rap.funcionario.relatorio;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Holds the RAP list and edit stages. Access is limited to members of the three listed groups.
 */
@ServiceDefinition(name = "Serviços de Manutenção de RAPs", application = "rapnet")
@AccessControl(groups = "funcionariosAdministrativos,gestaoRAP,netpa_qualidade")
public class ManutencaoRAPsService {

}
