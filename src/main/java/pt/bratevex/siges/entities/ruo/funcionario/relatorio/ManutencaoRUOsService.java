package pt.bratevex.siges.entities.ruo.funcionario.relatorio;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Holds the RUO list and edit stages. Access is limited to members of the three listed groups.
 */
@ServiceDefinition(name = "Serviços de Manutenção de RUOs", application = "ruonet")
@AccessControl(groups = "funcionariosAdministrativos,gestaoRUO,netpa_qualidade")
public class ManutencaoRUOsService {

}
