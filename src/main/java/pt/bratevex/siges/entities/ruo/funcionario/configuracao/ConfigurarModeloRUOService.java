/*
 * Annotation-only service that joins the ruonet application and limits access to the
 * funcionariosAdministrativos group. The model-configuration stage names it as its service.
 */
package pt.bratevex.siges.entities.ruo.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(name = "Servi\u00e7os de Configura\u00e7\u00e3o Modelo Relatorio Tecnico Cientificio", 
          			   application = "ruonet")
@AccessControl(groups="funcionariosAdministrativos")
public class ConfigurarModeloRUOService {

}
