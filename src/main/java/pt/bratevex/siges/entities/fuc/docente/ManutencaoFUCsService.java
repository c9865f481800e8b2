/*
 * Declares the curricular unit record maintenance service of the fuc application and limits it to
 * the docentes, funcionariosAdministrativos, gestaoFUC and netpa_qualidade groups.
 */
package pt.bratevex.siges.entities.fuc.docente;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(name = "Serviços de Manutenção de FUCs" , application="fuc")
@AccessControl(groups="docentes,funcionariosAdministrativos,gestaoFUC,netpa_qualidade")
public class ManutencaoFUCsService {

	//serviço de manutenção de fichas de UC
}
