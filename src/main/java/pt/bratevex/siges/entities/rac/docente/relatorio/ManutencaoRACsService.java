package pt.bratevex.siges.entities.rac.docente.relatorio;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Holds the RAC list and edit stages. Lecturers and the listed staff
 * groups may use it.
 */
@ServiceDefinition(name = "Serviços de Manutenção de RACs", application = "racnet")
@AccessControl(groups = "docentes,funcionariosAdministrativos,gestaoRAC,netpa_qualidade")
public class ManutencaoRACsService {

}
