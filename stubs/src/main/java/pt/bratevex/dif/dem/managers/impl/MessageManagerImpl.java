// Stand-in for the DIF web framework: messages from UTF-8 "<Class>.messages.properties" beside the classes.
package pt.bratevex.dif.dem.managers.impl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;

/**
 * Application messages: "&lt;AppClassSimpleName&gt;.messages.properties" beside the
 * @ApplicationDefinition class. Stage messages: "&lt;StageSimpleName&gt;.messages.properties" beside the
 * stage (and the same for each superclass) merged over its application's.
 */
public class MessageManagerImpl implements IMessageManager {

	public MessageList getMessageList(IApplication application) {
		return new MessageList(getMessages(application, null));
	}

	public Map<String, String> getMessages(IApplication application, String language) {
		if (application == null)
			return new LinkedHashMap<>();
		DEMRegistryImpl.Application app = (DEMRegistryImpl.Application) DEMRegistryImpl.getRegistry().getApplication(application.getID());
		return readMessages(app.getApplicationClass());
	}

	/** The stage's messages (and those of its superclasses, the stage's winning) merged over its application's. */
	public static Map<String, String> getStageMessages(Class<?> stageClass) {
		Map<String, String> result = readMessages(DEMRegistryImpl.getRegistry().getApplicationClassOfStage(stageClass));
		java.util.List<Class<?>> chain = new java.util.ArrayList<>();
		for (Class<?> c = stageClass; c != null && c != Object.class; c = c.getSuperclass())
			chain.add(0, c);
		for (Class<?> c : chain)
			result.putAll(readMessages(c));
		return result;
	}

	/** The messages file beside that class ("&lt;SimpleName&gt;.messages.properties", UTF-8); empty when absent. */
	public static Map<String, String> readMessages(Class<?> clazz) {
		Map<String, String> result = new LinkedHashMap<>();
		if (clazz == null)
			return result;
		try (InputStream in = clazz.getResourceAsStream(clazz.getSimpleName() + ".messages.properties")) {
			if (in != null) {
				Properties p = new Properties();
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String key : p.stringPropertyNames())
					result.put(key, p.getProperty(key));
			}
		}
		catch (Exception e) {
			System.err.println("[DIF] cannot read messages of " + clazz.getName() + ": " + e);
		}
		return result;
	}
}
