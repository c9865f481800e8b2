/*
 * Member-less declaration of the RTC configuration service of rtcnet, limited to the
 * funcionariosAdministrativos group.
 */
package pt.bratevex.siges.entities.rtc.funcionario.configuracao;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(name = "Serviços de Configuração Relatorio Tecnico Cientifico", application = "rtcnet")
@AccessControl(groups = "funcionariosAdministrativos")
public class ConfigurarRTCService {

}
