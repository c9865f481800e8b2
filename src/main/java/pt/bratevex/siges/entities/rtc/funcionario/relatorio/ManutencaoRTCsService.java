package pt.bratevex.siges.entities.rtc.funcionario.relatorio;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

/**
 * Holds the RTC list and edit stages. Access is limited to members of the three listed groups.
 */
@ServiceDefinition(name = "Serviços de Manutenção de RTCs", application = "rtcnet")
@AccessControl(groups = "funcionariosAdministrativos,gestaoRTC,netpa_qualidade")
public class ManutencaoRTCsService {

}
