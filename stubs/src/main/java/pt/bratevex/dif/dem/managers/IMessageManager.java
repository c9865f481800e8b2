// Stand-in for the DIF web framework: the i18n messages of applications.
package pt.bratevex.dif.dem.managers;

import java.util.Map;

import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.objects.messages.MessageList;

/**
 * Messages of an application, read from UTF-8 "&lt;AppClassSimpleName&gt;.messages.properties" beside its
 * @ApplicationDefinition class.
 */
public interface IMessageManager {

	/** The application's messages in the default language. */
	MessageList getMessageList(IApplication application);

	Map<String, String> getMessages(IApplication application, String language);
}
