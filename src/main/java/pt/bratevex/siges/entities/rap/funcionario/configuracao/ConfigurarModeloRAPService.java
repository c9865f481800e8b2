/*
 * Declares the rapnet service that groups the RAP model configuration stages, restricting access
 * to the funcionariosAdministrativos group.
 */
package pt.bratevex.siges.entities.rap.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(name = "Serviços de Configuração Modelo Relatorio Tecnico Cientificio", application = "rapnet")
@AccessControl(groups = "funcionariosAdministrativos")
public class ConfigurarModeloRAPService {

}
