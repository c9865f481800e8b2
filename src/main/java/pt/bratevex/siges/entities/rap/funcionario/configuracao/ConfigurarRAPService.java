/*
 * Declares the rapnet service for RAP configuration stages, open only to users in the
 * funcionariosAdministrativos group.
 */
package pt.bratevex.siges.entities.rap.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(name = "Serviços de Configuração Relatório Atividade Pedagógica", application = "rapnet")
@AccessControl(groups = "funcionariosAdministrativos")
public class ConfigurarRAPService {

}
