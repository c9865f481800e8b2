package pt.bratevex.siges.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;

/**
 * Signs in as the sample lecturer and staff member through the host and reads, through a stage, what
 * NetpaUserPreferences and GestaoAcessosRules answer from the sample data.
 */
public class UserPreferencesTest {

	private static JSONObject results(String user, String query) {
		HostTestSupport.Client client = HostTestSupport.client();
		assertEquals(200, client.login(user, user).status);
		HostTestSupport.Response page = client.get("/PreferenciasUtilizadorTeste?" + query);
		assertEquals(200, page.status, page.body);
		return page.json().getJSONObject("results");
	}

	@Test
	public void lecturerGetsTheActionsOfHisRegencyAndTeachingFunction() {
		JSONObject docente = results("docente", "codeLectivo=202526&codeDiscip=5001&anoCivil=2025");
		assertTrue(docente.getBoolean("docente"));
		assertFalse(docente.getBoolean("funcionario"));
		assertEquals(101L, docente.getLong("codeFuncionario"));
		assertEquals("Ana Maria Docente", docente.getString("nome"));
		// regent of 5001 and holder of teaching function 1 in 202526: the RUC actions of both profiles
		JSONArray accoesRUC = docente.getJSONArray("accoesRUC");
		assertTrue(accoesRUC.contains("CRIAR") && accoesRUC.contains("FINALIZAR"), accoesRUC.toString());
		// 2025 overlaps 202526, the year of his teaching function
		assertTrue(docente.getJSONArray("accoesRTC").contains("CRIAR"));

		// in 202425 he is regent of 5001 only, not of 5002, and holds no teaching function
		assertTrue(results("docente", "codeLectivo=202425&codeDiscip=5001&anoCivil=2024").getJSONArray("accoesRUC").contains("CRIAR"));
		JSONObject semPerfil = results("docente", "codeLectivo=202425&codeDiscip=5002&anoCivil=2023");
		assertTrue(semPerfil.getJSONArray("accoesRUC").isEmpty());
		assertTrue(semPerfil.getJSONArray("accoesRTC").isEmpty());
	}

	@Test
	public void staffMemberGetsTheActionsOfHisOwnProfileAndHisInstitutions() {
		JSONObject funcionario = results("funcionario", "codeLectivo=202526&codeDiscip=5002&anoCivil=2025");
		assertFalse(funcionario.getBoolean("docente"));
		assertTrue(funcionario.getBoolean("funcionario"));
		assertEquals(201L, funcionario.getLong("codeFuncionario"));
		assertEquals("Rui Manuel Funcionário", funcionario.getString("nome"));
		assertEquals("1", funcionario.getString("instituicoes"));
		JSONArray accoesRTC = funcionario.getJSONArray("accoesRTC");
		assertTrue(accoesRTC.contains("CRIAR") && accoesRTC.contains("VALIDAR") && accoesRTC.contains("PUBLICAR"), accoesRTC.toString());
		assertTrue(funcionario.getJSONArray("accoesRUC").contains("CONSULTAR"));
	}
}
