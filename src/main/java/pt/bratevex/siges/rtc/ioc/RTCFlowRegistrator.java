/*
 * Registers RTCFlow as the only flow class of the RTC module in the ClassesRegistry the framework
 * passes in.
 */
package pt.bratevex.siges.rtc.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.siges.rtc.rules.RTCFlow;

public class RTCFlowRegistrator implements IFlowRegistrator {
	
	@Override
	public void registerFlow(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RTCFlow.class);
	}

}
