package pt.bratevex.siges.entities.rac.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Service behind ConfiguracoesRac. Only the funcionariosAdministrativos group may access it.
 */
@ServiceDefinition(name = "Serviços de Configuração Relatório Avaliação Curso", application = "racnet")
@AccessControl(groups = "funcionariosAdministrativos")
public class ConfigurarRacService {

}
