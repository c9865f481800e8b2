/*
 * Declares, through annotations only, a fuc application service restricted to the
 * funcionariosAdministrativos group.
 */
package pt.bratevex.siges.entities.fuc.funcionario;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(
        name="Serviços de Funcionário",
        application="fuc"
)
@AccessControl (groups={"funcionariosAdministrativos"})
public class FuncionarioService {

}
