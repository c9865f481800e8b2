/*
 * Empty class whose annotation registers a service for the rtcnet application.
 */
package pt.bratevex.siges.entities.rtc.home;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name = "Início Relatorio Técinco Cientifico", application = "rtcnet")
public class RTCHomeService {

}
