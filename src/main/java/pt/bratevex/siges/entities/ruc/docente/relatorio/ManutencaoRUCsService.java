package pt.bratevex.siges.entities.ruc.docente.relatorio;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Holds the RUC list, edit and classification stages. Lecturers and the listed staff
 * groups may use it.
 */
@ServiceDefinition(name = "Serviços de Manutenção de RUCs", application = "rucnet")
@AccessControl(groups = "docentes,funcionariosAdministrativos,gestaoRUC,netpa_qualidade")
public class ManutencaoRUCsService {

}
