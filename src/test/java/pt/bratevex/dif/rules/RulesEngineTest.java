package pt.bratevex.dif.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.rtc.rules.RTCFlow;
import pt.bratevex.siges.rtc.rules.utils.EstadoRTC;
import pt.bratevex.siges.users.FuncionarioUser;

/**
 * The rules engine as the program uses it: a first-commit flow obtained through its own getInstance, its actions
 * refused or run by their condition rules, and the rule/argument binding the flows rely on.
 */
public class RulesEngineTest {

	private static ISIGESInstance siges() throws Exception {
		HostTestSupport.host();
		return DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
	}

	private static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(System.getProperty("siges.jdbc.url"), "sa", "");
				Statement s = c.createStatement()) {
			for (String statement : statements)
				s.executeUpdate(statement);
		}
	}

	/** Grants the RTC action to staff member 301 through his own profile (id 3010). */
	private static void grant(long accoesPerfisId, String accao) throws Exception {
		sql("INSERT INTO WEB_CSD.T_ACCOES_PERFIS (ID, ACCAO_ID, PERFIL_ID) SELECT " + accoesPerfisId
				+ ", ID, 3010 FROM WEB_CSD.T_ACCOES WHERE APLICACAO = 'RTC' AND ACCAO = '" + accao + "'");
	}

	private static IDIFUser user(String id, long codeFuncionario) {
		return new IDIFUser() {

			public String getID() {
				return id;
			}

			public String getName() {
				return id;
			}

			public Object getAttribute(String key) {
				return "codeFuncionario".equals(key) ? Long.valueOf(codeFuncionario) : null;
			}

			public boolean isInGroup(String groupId) {
				return "funcionariosAdministrativos".equals(groupId);
			}
		};
	}

	@Test
	public void rtcFlowActionIsRefusedByItsConditionRuleUntilTheDataSatisfyIt() throws Exception {
		RTCFlow flow = RTCFlow.getInstance(siges());
		assertNotSame(flow, RTCFlow.getInstance(siges()), "a new instance on each call");
		FuncionarioUser semPerfil = new FuncionarioUser(user("rtcteste", 301L));

		// staff member 301 has no profile: canCriarRTC answers false
		FlowActionResult<RelatorioTecnicoCientifico> refused = flow.criaRTC(semPerfil, 1L, 2031L, "PT", null);
		assertEquals(FlowActionResults.FAILED, refused.getResult());
		assertTrue(refused.getException() instanceof FlowException);
		assertEquals("netpa.RTC.relatorioTecnicoCientifico.canCriarRTC: The condition rule was invalid [false]",
				refused.getException().getMessage());
		assertNull(refused.getValue());

		// a profile of his own with the RTC action CRIAR: the same action now runs and creates the report
		sql("INSERT INTO CSP.T_INDIVIDUO (ID_INDIVIDUO, NOME, NM_COMPLETO) VALUES (3001, 'Teste RTC', 'Teste RTC')",
				"INSERT INTO CSP.T_FUNCIONARIOS (CD_FUNCIONARIO, ID_INDIVIDUO, ACTIVO, DOCENTE) VALUES (301, 3001, 'S', 'N')",
				"INSERT INTO WEB_CSD.T_PERFIS (ID, PERFIL, CD_FUNCIONARIO) VALUES (3010, 'FUNC_RTC', 301)");
		grant(30101, "CRIAR");
		FlowActionResult<RelatorioTecnicoCientifico> created = flow.criaRTC(semPerfil, 1L, 2031L, "PT", null);
		assertEquals(FlowActionResults.SUCCESS, created.getResult(), String.valueOf(created.getException()));
		RelatorioTecnicoCientifico rtc = created.getValue();
		assertNotNull(rtc.getId());
		assertEquals(EstadoRTC.EDICAO.getId(), rtc.getEstado());

		// a RuleResult condition: the detail is the rule's exception message, at the end in brackets
		FlowActionResult<Boolean> notInValidation = flow.invalidarRTC(semPerfil, rtc, "Falta o anexo");
		assertEquals(FlowActionResults.FAILED, notInValidation.getResult());
		assertEquals("netpa.RTC.relatorioTecnicoCientifico.canInvalidarRTCObj: The condition rule was invalid [STATUS_INVALIDO]",
				notInValidation.getException().getMessage());

		// in validation, with the action VALIDAR: invalidating is allowed and runs
		rtc.setEstado(EstadoRTC.EM_VALIDACAO.getId());
		grant(30102, "VALIDAR");
		FlowActionResult<Boolean> invalidated = flow.invalidarRTC(semPerfil, rtc, "Falta o anexo");
		assertEquals(FlowActionResults.SUCCESS, invalidated.getResult(), String.valueOf(invalidated.getException()));
		assertEquals("Falta o anexo", rtc.getRazaoInvalidacao());
	}
}
