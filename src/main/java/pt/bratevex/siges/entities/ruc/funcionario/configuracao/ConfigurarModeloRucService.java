package pt.bratevex.siges.entities.ruc.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Holds the RUC model stages (list, configure, surveys). Only the funcionariosAdministrativos
 * group may access it.
 */
@ServiceDefinition(name = "Serviços de Configuração Modelo RUC", application = "rucnet")
@AccessControl(groups = "funcionariosAdministrativos")
public class ConfigurarModeloRucService {

}
