// Stand-in for the DIF web framework: users, passwords, groups and SIGES codes from the users file.
package pt.bratevex.dif.controller.security.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFGroup;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.startup.DIFSettings;

/**
 * Reads the file named by setting dif.users.file (a file path, else a classpath resource; default
 * dif-users.properties). Format: see that file's first lines.
 */
public class IdentityManagerImpl implements IIdentityManager {

	private static final String[] LONG_ATTRIBUTES = {"codeFuncionario", "codeDocente", "idIndividuo"};

	private final Map<String, DIFUserImpl> users = new LinkedHashMap<>();

	private final Map<String, String> passwords = new LinkedHashMap<>();

	private final Set<String> groups = new LinkedHashSet<>();

	public IdentityManagerImpl() {
		Properties p = new Properties();
		String file = DIFSettings.get("dif.users.file", "dif-users.properties");
		try (InputStream in = open(file)) {
			if (in == null)
				System.err.println("[DIF] users file not found: " + file);
			else
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			System.err.println("[DIF] cannot read users file " + file + ": " + e);
		}
		for (String g : p.getProperty("groups", "").split(","))
			if (!g.trim().isEmpty())
				groups.add(g.trim());
		for (String key : p.stringPropertyNames()) {
			if (!key.startsWith("user.") || !key.endsWith(".password"))
				continue;
			String id = key.substring(5, key.length() - ".password".length());
			String prefix = "user." + id + ".";
			DIFUserImpl user = new DIFUserImpl(id, p.getProperty(prefix + "name", id));
			for (String g : p.getProperty(prefix + "groups", "").split(","))
				if (!g.trim().isEmpty()) {
					user.getGroups().add(g.trim());
					groups.add(g.trim());
				}
			for (String k : p.stringPropertyNames()) {
				if (!k.startsWith(prefix))
					continue;
				String attr = k.substring(prefix.length());
				if (attr.equals("password") || attr.equals("name") || attr.equals("groups"))
					continue;
				String value = p.getProperty(k).trim();
				Object v = value;
				for (String la : LONG_ATTRIBUTES)
					if (la.equals(attr) && !value.isEmpty())
						v = Long.valueOf(value);
				user.getAttributes().put(attr, v);
			}
			users.put(id, user);
			passwords.put(id, p.getProperty(key));
		}
	}

	private static InputStream open(String file) throws Exception {
		File f = new File(file);
		if (f.isFile())
			return new FileInputStream(f);
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = IdentityManagerImpl.class.getClassLoader();
		return cl.getResourceAsStream(file);
	}

	public IDIFGroup getGroup(String groupId) {
		if (groupId == null || !groups.contains(groupId))
			return null;
		return () -> groupId;
	}

	/** The user when the password matches, else null. */
	public IDIFUser authenticate(String userId, String password) {
		if (userId == null || password == null)
			return null;
		String expected = passwords.get(userId);
		return expected != null && expected.equals(password) ? users.get(userId) : null;
	}

	public IDIFUser getUser(String userId) {
		return users.get(userId);
	}
}
