/*
 * Declares the home service of the racnet application through annotation metadata alone.
 */
package pt.bratevex.siges.entities.rac.home;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name = "Início Relatorio Avaliação Curso", application = "racnet")
public class RACHomeService {

}
