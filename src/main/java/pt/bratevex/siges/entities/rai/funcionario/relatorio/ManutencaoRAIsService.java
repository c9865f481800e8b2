/*
 * Names the rainet service that ListaRAIs belongs to and limits access to three user groups.
 */
package pt.bratevex.siges.entities.rai.funcionario.relatorio;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;

@ServiceDefinition(name = "Serviços de Manutenção de RAIs", application="rainet")
@AccessControl(groups = "funcionariosAdministrativos,gestaoRAI,netpa_qualidade")
public class ManutencaoRAIsService {}
