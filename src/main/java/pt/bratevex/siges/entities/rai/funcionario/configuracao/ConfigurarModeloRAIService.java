/*
 * Declares the rainet service behind the RAI model configuration stage, open only to the
 * funcionariosAdministrativos group.
 */
package pt.bratevex.siges.entities.rai.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(name = "Serviços de Configuração Modelo Relatorio Avaliação Institucional", application = "rainet")
@AccessControl(groups = "funcionariosAdministrativos")
public class ConfigurarModeloRAIService {

}
