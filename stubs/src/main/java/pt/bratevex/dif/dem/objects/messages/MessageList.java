// Stand-in for the DIF web framework: a set of i18n messages.
package pt.bratevex.dif.dem.objects.messages;

import java.util.Map;

/**
 * Messages by key.
 */
public class MessageList {

	private final Map<String, String> messages;

	public MessageList(Map<String, String> messages) {
		this.messages = messages;
	}

	public Map<String, String> getMessages() {
		return messages;
	}
}
