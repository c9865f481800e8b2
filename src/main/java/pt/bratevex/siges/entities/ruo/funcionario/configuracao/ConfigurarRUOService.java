/*
 * Annotation-only service that registers under the ruonet application and limits access to the
 * funcionariosAdministrativos group. It declares no members.
 */
package pt.bratevex.siges.entities.ruo.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(name = "Servi\u00e7os de Configura\u00e7\u00e3o Relat\u00f3rio Unidade Org\u00e2nica", 
application = "ruonet")
@AccessControl(groups="funcionariosAdministrativos")
public class ConfigurarRUOService {

}
