package pt.bratevex.siges.entities.rac.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Holds the RAC model stages (list and configure). Only the funcionariosAdministrativos
 * group may access it.
 */
@ServiceDefinition(name = "Serviços de Configuração Modelo Relatório Avaliação Curso", application = "racnet")
@AccessControl(groups = "funcionariosAdministrativos")
public class ConfigurarModeloRacService {

}
