package pt.bratevex.siges.entities.ruc.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Service behind ConfiguracoesRuc. Only the funcionariosAdministrativos group may access it.
 */
@ServiceDefinition(name = "Serviços de Configuração RUC", application = "rucnet")
@AccessControl(groups = "funcionariosAdministrativos")
public class ConfigurarRucService {

}
