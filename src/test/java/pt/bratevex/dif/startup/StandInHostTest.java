/*
 * Exercises the in-process host over HTTP through HostTestSupport clients, each test opening a
 * fresh client that may sign in first and then checking status codes and the JSON the host
 * answers. Signing in reports the user, its groups and its attributes. A wrong password gets 401,
 * an unknown stage 404, and a signed-in user outside the stage's required group 403, each with an
 * error text naming the user, stage or group involved.
 */
package pt.bratevex.dif.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;

/** Sign-in, stages, unknown stages and access control over HTTP against the in-process host. */
public class StandInHostTest {

	@Test
	public void signsInEachSampleUser() {
		JSONObject docente = HostTestSupport.client().login("docente", "docente").json();
		assertEquals("docente", docente.getString("user"));
		assertTrue(docente.getJSONArray("groups").contains("docentes"));
		assertEquals(101L, docente.getJSONObject("attributes").getLong("codeDocente"));

		JSONObject funcionario = HostTestSupport.client().login("funcionario", "funcionario").json();
		assertTrue(funcionario.getJSONArray("groups").contains("funcionariosAdministrativos"));
		assertEquals(201L, funcionario.getJSONObject("attributes").getLong("codeFuncionario"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		HostTestSupport.Response r = HostTestSupport.client().login("docente", "wrong");
		assertEquals(401, r.status, r.body);
		assertTrue(r.json().getString("error").contains("docente"));
	}

	@Test
	public void stageOfTheBuildAnswersJSON() {
		HostTestSupport.Client c = HostTestSupport.client();
		c.login("funcionario", "funcionario");
		// The path is lower-case, yet the answer names the stage ConfigurarModeloRAI, so the
		// lookup here does not depend on the path's case; the results still carry the configuracao
		// key for this id.
		HostTestSupport.Response r = c.get("/configurarmodelorai?configuracaoId=999999");
		assertEquals(200, r.status, r.body);
		JSONObject page = r.json();
		assertEquals("ConfigurarModeloRAI", page.getString("stage"));
		assertEquals("rai/funcionario/configuracao/configurarmodelorai.jsp", page.getString("view"));
		assertTrue(page.getJSONObject("results").containsKey("configuracao"));
	}

	@Test
	public void unknownStageAnswers404() {
		HostTestSupport.Response r = HostTestSupport.client().get("/NoSuchStage");
		assertEquals(404, r.status, r.body);
		assertTrue(r.json().getString("error").contains("NoSuchStage"));
	}

	@Test
	public void missingGroupAnswers403() {
		HostTestSupport.Client c = HostTestSupport.client();
		c.login("docente", "docente");
		// The lecturer is signed in but is not in funcionariosAdministrativos, which the error
		// text must name; the same stage answered 200 for the staff member above.
		HostTestSupport.Response r = c.get("/ConfigurarModeloRAI?configuracaoId=1");
		assertEquals(403, r.status, r.body);
		assertTrue(r.json().getString("error").contains("funcionariosAdministrativos"));
	}
}
