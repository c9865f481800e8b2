/*
 * Runs FUCFlow actions against the SIGES instance from the IoC registry and checks the result and
 * the exception message of each refusal. It then drives the same edit lock through the test host's
 * HTTP clients. Locks live in FUCLockerPool, which both the flow and the edit page read, so a
 * locker created here changes what later calls answer. The second test writes its own FUC row over
 * JDBC before any client opens the edit page.
 */
package pt.bratevex.siges.model.rules.fuc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerData;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerPool;
import pt.bratevex.siges.users.FuncionarioUser;

/**
 * FUCFlow's actions guarded by FichaRules' condition rules, and the FUC edit lock.
 */
public class FUCRulesTest {

	/**
	 * Starts the test host before asking the registry, then takes the SIGES instance that the
	 * initializer gives for a null argument.
	 */
	private static ISIGESInstance siges() throws Exception {
		HostTestSupport.host();
		return DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
	}

	/**
	 * Builds a lecturer user without signing in: codeFuncionario and codeDocente are both 101, and
	 * the user is in group "docentes" only.
	 */
	private static FuncionarioUser docente() {
		return new FuncionarioUser(new IDIFUser() {

			public String getID() {
				return "docente";
			}

			public String getName() {
				return "Ana Docente";
			}

			public Object getAttribute(String key) {
				// Any other attribute key gives null.
				return "codeFuncionario".equals(key) || "codeDocente".equals(key) ? Long.valueOf(101) : null;
			}

			public boolean isInGroup(String groupId) {
				return "docentes".equals(groupId);
			}
		});
	}

	@Test
	public void flowActionIsRefusedByItsConditionRuleUntilTheDataSatisfyIt() throws Exception {
		// The flow is built for the "docentes" group, the same group the docente() user belongs
		// to.
		FUCFlow flow = FUCFlow.getInstance(siges(), "docentes");

		// no lock on this FUC: only the lecturer who holds a lock may release it
		FlowActionResult<Boolean> refused = flow.invalidarLockFUC("202526", 1L, 5002L, null, null, null, "S1", 101L);
		// With no locker for this key, the condition rule gives false and the action fails without
		// running.
		assertEquals(FlowActionResults.FAILED, refused.getResult());
		// The message names the condition rule and puts the value it returned in brackets.
		assertEquals("netpa.FUC.ficha.canInvalidarLockFuc: The condition rule was invalid [false]", refused.getException().getMessage());

		// lecturer 101 holds it in another session: staff member 201 still may not release it, 101 may
		FUCLockerPool.createOrUpdateLocker(new FUCLockerData("202526", 1L, 5002L, 101L, null, null, null, "S1", "other-session", "Ana Docente"));
		// The locker above belongs to 101 in session "other-session", so requester 201 is refused.
		assertEquals(FlowActionResults.FAILED, flow.invalidarLockFUC("202526", 1L, 5002L, null, null, null, "S1", 201L).getResult());
		FlowActionResult<Boolean> allowed = flow.invalidarLockFUC("202526", 1L, 5002L, null, null, null, "S1", 101L);
		// The owner may release it even though the session differs.
		assertEquals(FlowActionResults.SUCCESS, allowed.getResult());
		// A successful release removes the locker, so the same seven-part key now finds nothing.
		assertNull(FUCLockerPool.getLockerData("202526", 1L, 5002L, null, null, null, "S1"));

		// a FUC that is not in edition cannot be finalised; the code after the marker the page parses
		Fuc publicada = new Fuc();
		// PUBLICADA is not an edition state, so the rule answers STATUS_INVALIDO instead of false.
		publicada.setEstado(EstadoFUC.PUBLICADA.getId());
		FlowActionResult<Boolean> notInEdition = flow.finalizarFUC(docente(), publicada, null);
		assertEquals(FlowActionResults.FAILED, notInEdition.getResult());
		assertEquals("netpa.FUC.ficha.canFinalizarObj: The condition rule was invalid [STATUS_INVALIDO]", notInEdition.getException().getMessage());
	}

	@Test
	public void lockHeldByAnotherSessionRefusesTheEditLock() throws Exception {
		HostTestSupport.host();
		// A fixed id keeps this row apart from the rows that other tests queue.
		long fucId = 990101L; // not one of the FUC ids that GridThroughHostTest queues for republishing
		// The row's year 202425, institution 1, unit 5001 and period S1 form the lock key that is
		// read below.
		try (Connection c = DriverManager.getConnection(System.getProperty("siges.jdbc.url"), "sa", ""); Statement s = c.createStatement()) {
			s.executeUpdate("INSERT INTO FUC.T_FUC (ID, ESTADO, CD_LECTIVO, CD_DISCIP, CD_INSTITUIC, CD_PERIODO, PERMITE_UPLOAD) VALUES (" + fucId
					+ ", 'E', '202425', 5001, 1, 'S1', 'N')");
		}

		HostTestSupport.Client first = HostTestSupport.client();
		first.login("docente", "docente");
		// Opening the edit page takes the lock for the signed-in lecturer.
		HostTestSupport.Response opened = first.get("/EdicaoFUC?fucId=" + fucId);
		// The response body is the failure message, so a wrong view shows what the page returned.
		assertEquals("fuc/docente/ficha/edicaofuc.jsp", opened.json().getString("view"), opened.body);
		// Key order is year, institution, unit, three nulls, then period, matching the inserted
		// row.
		FUCLockerData lock = FUCLockerPool.getLockerData("202425", 1L, 5001L, null, null, null, "S1");
		assertNotNull(lock);
		assertEquals(Long.valueOf(101), lock.getCodeFuncionario());

		// another employee, and the same lecturer in another session, get the "in edition" warning
		HostTestSupport.Client staff = HostTestSupport.client();
		staff.login("funcionario", "funcionario");
		// A different user gets the warning page instead of the editor while the lock is held.
		assertEquals("fuc/docente/ficha/avisoFucEmEdicao.jsp", staff.get("/EdicaoFUC?fucId=" + fucId).json().getString("view"));
		// Called directly, the pool reports the same refusal for staff member 201.
		assertEquals(FUCLockerPool.LOCKED_BY_ANOTHER_USER,
				FUCLockerPool.validateLockFuc("202425", 1L, 5001L, null, null, null, "S1", 201L, "staff-session"));

		HostTestSupport.Client second = HostTestSupport.client();
		second.login("docente", "docente");
		// The same lecturer is also refused, because the lock is bound to the first session as
		// well as to the user.
		assertEquals("fuc/docente/ficha/avisoFucEmEdicao.jsp", second.get("/EdicaoFUC?fucId=" + fucId).json().getString("view"));

		// the lecturer takes his own lock over in the new session
		assertEquals("fuc/docente/ficha/edicaofuc.jsp", second.get("/EdicaoFUC?fucId=" + fucId + "&invalidateLock=true").json().getString("view"));
		// After the takeover the first session is the one refused, so the lock moved to the second
		// session.
		assertEquals("fuc/docente/ficha/avisoFucEmEdicao.jsp", first.get("/EdicaoFUC?fucId=" + fucId).json().getString("view"));
	}
}
