/*
 * Declares the empty RTC rule group under NETPA; ConfiguracaoRTCRules names NETPA.RTC as its
 * parent.
 */
package pt.bratevex.siges.rtc.rules;

import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;

@RuleGroup(name = "RTC", parentGroup = "NETPA")
public abstract class RTCRules extends AbstractRuleGroup {

}
