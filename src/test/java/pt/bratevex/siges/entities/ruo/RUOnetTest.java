/*
 * Drives the ruonet application end to end through HostTestSupport's in-process client, mostly as
 * the staff account, checking both the JSON each screen answers and the rows it leaves in the RUO
 * tables, which are read back with plain JDBC. The helpers modelo and ruo build each test's
 * fixtures in that order: a model posted to the models screen, then a report created from it by
 * the list's create action. Reports are told apart by civil year, which the grid filters and the
 * database queries key on. Tests that switch on mail sending restore the shared RUOConfiguration
 * switch and the notification rows in finally blocks, so other tests' state changes send nothing.
 */
package pt.bratevex.siges.entities.ruo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.HostTestSupport.Client;
import pt.bratevex.dif.HostTestSupport.Response;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.reporting.engine.IReportTemplateContext;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.ruo.config.RUOConfiguration;
import pt.bratevex.siges.ruo.rules.RUOFlow;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;
import pt.bratevex.siges.users.FuncionarioUser;

/**
 * ruonet through the host, as the staff user: models, the RUO list, creation, the edit screen with its lock and
 * actions, the public download, the e-mail settings and the state-change alert. Civil years 2071-2081 are this
 * class's own.
 */
public class RUOnetTest {

	/**
	 * The list screen's grid endpoint. GET reads rows, with filters appended as further query
	 * parameters. PUT runs a row action given as JSON. DELETE with an id removes the report.
	 */
	private static final String GRID = "/ListaRUOs?_ajax=relatoriosUnidadeOrganica";

	/**
	 * Bytes with a PDF header and end marker, encoded in ISO-8859-1 so each character is one byte;
	 * the upload tests compare downloads against this exact array.
	 */
	private static final byte[] PDF = "%PDF-1.4\n% RUO carregado\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * Each call gives a new client with its own session, which the lock test needs for two
	 * competing sessions; the status check stops a test at a failed login rather than at a later
	 * screen.
	 */
	private static Client staff() {
		Client c = HostTestSupport.client();
		assertEquals(200, c.login("funcionario", "funcionario").status);
		return c;
	}

	/** A model of institution 1 inserted through the models screen. */
	private static long modelo(Client c, String descricao) {
		// The body is a row as the models grid posts it, with the institution under the dotted key
		// tableInstituic.codeInstituic; the new id is read from the first result row.
		Response r = c.post("/ListarConfiguracoesRUO?_ajax=getConfiguracoes&operacao=INSERIR",
				"{\"descricao\":\"" + descricao + "\",\"ativo\":\"S\",\"tableInstituic.codeInstituic\":\"1\"}");
		JSONObject ajax = r.json().getJSONObject("ajax");
		assertTrue(ajax.getBoolean("success"), r.body);
		return ajax.getJSONArray("result").getJSONObject(0).getLong("id");
	}

	/** A RUO of institution 1 made by the list's create action; its id comes from the redirect to the edit stage. */
	private static long ruo(Client c, long anoCivil, long modelo) {
		// The create action answers with a redirect, and the id is everything after its first '=',
		// so "/EdicaoRUO?RUOId=42" gives 42. A second call for the same institution and year
		// returns the existing report's id.
		Response r = c.get("/ListaRUOs?criarAction=true&codeInstituicao=1&anoCivil=" + anoCivil + "&modeloId=" + modelo);
		String redirect = r.json().getString("redirect");
		assertTrue(redirect.startsWith("/EdicaoRUO?RUOId="), r.body);
		return Long.parseLong(redirect.substring(redirect.indexOf('=') + 1));
	}

	/** First row of a query on the test database, or null. */
	private static Object[] row(String sql, Object... params) throws Exception {
		// Opens a fresh connection per call, as "sa" with an empty password, to the database named
		// by the siges.jdbc.url property; this lets assertions see what the application wrote
		// without going through its screens.
		try (Connection con = DriverManager.getConnection(System.getProperty("siges.jdbc.url"), "sa", "");
				PreparedStatement st = con.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so params[0] binds the first '?'.
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			try (ResultSet rs = st.executeQuery()) {
				// Only the first row is read; null for no match is how tests assert that a row was
				// deleted.
				if (!rs.next())
					return null;
				Object[] values = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < values.length; i++)
					values[i] = rs.getObject(i + 1);
				return values;
			}
		}
	}

	/**
	 * Callers index the result by position: 0 state, 1 public document, 2 private document, 3
	 * semi-private document, 4 invalidation reason, 5 upload flag, 6 model id.
	 */
	private static Object[] ruoRow(long id) throws Exception {
		return row("SELECT ESTADO, ID_DOCUMENTO, ID_DOCUMENTO_PRIVADO, ID_DOCUMENTO_SEMIPRIVADO, RAZAO_INVALIDACAO, PERMITE_UPLOAD, CONFIGURACAO_RUO_ID"
				+ " FROM RUO.T_RELATORIO_UNIDADE_ORGANICA WHERE ID = ?", id);
	}

	private static JSONArray gridRows(Response r) {
		return r.json().getJSONObject("ajax").getJSONArray("result");
	}

	@Test
	public void startsWithItsStagesAndTellsTheHomeStageFromTheEntity() {
		// The index is read without signing in.
		JSONObject index = HostTestSupport.client().get("/").json();
		assertEquals("Ruo Net", index.getJSONObject("applications").getString("ruonet"));
		JSONObject stages = index.getJSONObject("stages");
		assertEquals("ruohomeservice", stages.getString("RelatorioUnidadeOrganica"));
		assertEquals("ManutencaoRUOsService", stages.getString("EdicaoRUO"));
		// Any startup problem whose text mentions ruo, in any case, fails here, with the whole
		// index as the message.
		assertFalse(index.getJSONArray("problems").toString().toLowerCase().contains("ruo"), index.toString());

		// the name is the stage's (entities.ruo.home), not the entity's (model.data.ruo)
		Response home = HostTestSupport.client().get("/RelatorioUnidadeOrganica");
		assertEquals(200, home.status, home.body);
		assertEquals("RelatorioUnidadeOrganica", home.json().getString("stage"));
	}

	@Test
	public void modelsAreInsertedConfiguredExportedImportedCopiedAndDeleted() throws Exception {
		Client c = staff();
		long modelo = modelo(c, "RUO modelo exportado");

		JSONObject configurar = c.get("/ConfigurarModeloRUO?codeInstituic=1&configuracaoId=" + modelo).json().getJSONObject("results");
		assertEquals("Instituto Politécnico de Exemplo", configurar.getString("descInstituicao"));
		assertEquals("RUO modelo exportado", configurar.getJSONObject("configuracao").getString("descricao"));
		// The insert must have given the model a report template; the import and copy below are
		// checked against this id.
		Object template = row("SELECT REPORT_TEMPLATE_ID FROM RUO.T_CONFIGURACAO_RUO WHERE ID = ?", modelo)[0];
		assertNotNull(template);

		// The export is a JSON document with the model under jsonRUO and its report template under
		// jsonReportTemplate.
		Response export = c.get("/ListarConfiguracoesRUO?_document=export&configuracaoId=" + modelo);
		JSONObject exported = JSONObject.fromObject(export.body);
		assertEquals(1, exported.getJSONObject("jsonRUO").getInt("codeInstituic"));
		assertEquals("RUOReport", exported.getJSONObject("jsonReportTemplate").getString("contextClassId"));

		// the exported file comes back as an inactive general model with a template of its own
		c.postMultipart("/ListarConfiguracoesRUO?_submit=importConfForm", "importacaoJSON", "modelo.json", export.bytes,
				"codeInstituicImportar=-1", "descricaoImportar=RUO modelo importado");
		// Looked up by description because the import response is not read; columns are 0 id, 1
		// active flag, 2 institution, 3 template.
		Object[] importado = row("SELECT ID, ATIVO, CD_INSTITUIC, REPORT_TEMPLATE_ID FROM RUO.T_CONFIGURACAO_RUO WHERE DESCRICAO = 'RUO modelo importado'");
		assertEquals("N", importado[1]);
		assertNull(importado[2]);
		assertNotEquals(template, importado[3]);

		// COPIAR takes the source model from configuracaoIdOrigem, and the copy must get a
		// template of its own rather than share the source's.
		Response copia = c.post("/ListarConfiguracoesRUO?_ajax=getConfiguracoes&operacao=COPIAR&configuracaoIdOrigem=" + modelo,
				"{\"descricao\":\"RUO modelo copiado\",\"ativo\":\"S\",\"tableInstituic.codeInstituic\":\"-1\"}");
		long copiaId = gridRows(copia).getJSONObject(0).getLong("id");
		assertNotEquals(template, row("SELECT REPORT_TEMPLATE_ID FROM RUO.T_CONFIGURACAO_RUO WHERE ID = ?", copiaId)[0]);

		// The delete action reports success as an empty ajax value.
		assertEquals("", c.get("/ListarConfiguracoesRUO?_ajax=delete&idToDelete=" + copiaId).json().getString("ajax"));
		// The imported model goes through the grid's own DELETE path instead of the delete action.
		c.delete("/ListarConfiguracoesRUO?_ajax=getConfiguracoes&id=" + importado[0]);
		// With IN over both ids, null means that neither model remains.
		assertNull(row("SELECT ID FROM RUO.T_CONFIGURACAO_RUO WHERE ID IN (?, ?)", copiaId, importado[0]));
	}

	@Test
	public void listCreatesARuoFromAModelAndShowsItInTheGrid() throws Exception {
		Client c = staff();
		JSONObject lista = c.get("/ListaRUOs").json();
		assertEquals("ruo/funcionario/relatorio/listaRUOs.jsp", lista.getString("view"));
		// This staff user may update reports, which the grid's row actions below rely on.
		assertTrue(lista.getJSONObject("results").getBoolean("funcionarioPodeAtualizar"));

		long modelo = modelo(c, "RUO modelo da lista");
		// The model list for the create form is filtered by institution and checked as plain text.
		assertTrue(c.get("/ListaRUOs?_ajax=configuracoesRUO&codeInstituicCriar=1").body.contains("RUO modelo da lista"));
		// Posting this same value to the create form (reportContextAndUploadReplacementFlow)
		// stores a report with no institution.
		assertEquals("-2", c.get("/ListaRUOs?_ajax=getInstituic").json().getJSONObject("ajax").getJSONArray("result").getJSONObject(0).getString("id"));

		long id = ruo(c, 2072, modelo);
		assertEquals(id, ruo(c, 2072, modelo), "a second create of the same year opens the one there is");
		// Read through Number because the JDBC type of the numeric column is left to the driver.
		assertEquals(modelo, ((Number) ruoRow(id)[6]).longValue());

		JSONArray rows = gridRows(c.get(GRID + "&anoCivilFilter=2072"));
		assertEquals(1, rows.size());
		assertEquals("Em edição", rows.getJSONObject(0).getString("estado"));
		// The action link uses ruoId in lower case, while the create redirect uses RUOId; the edit
		// stage accepts both.
		assertTrue(rows.getJSONObject(0).getString("accao").contains("EdicaoRUO?ruoId=" + id));
		// Only estadoFilter is sent, yet the result is empty: the 2072 filter from the previous
		// request still applies and the only 2072 report is in edition. Without it, reports
		// published by other tests could appear.
		assertEquals(0, gridRows(c.get(GRID + "&estadoFilter=P")).size(), "the year filter stays in the session");
	}

	@Test
	public void creationFormTakesAModelOrAnUploadedPdf() throws Exception {
		Client c = staff();
		long modelo = modelo(c, "RUO modelo do formulario");

		// tipoCriacao=C creates from a model, so leaving out the model gives a field error keyed
		// in lower case.
		Response semModelo = c.postForm("/ListaRUOs?_submit=criarRUOForm", "codeInstituicCriar=1&anoCivilCriar=2073&tipoCriacao=C");
		assertEquals("[\"Campo obrigatório.\"]", semModelo.json().getJSONObject("errors").getString("configuracaoruoidcriar"));
		// A form that fails validation stores nothing for the year.
		assertNull(row("SELECT ID FROM RUO.T_RELATORIO_UNIDADE_ORGANICA WHERE ANO_CIVIL = 2073"));
		c.postForm("/ListaRUOs?_submit=criarRUOForm", "codeInstituicCriar=1&anoCivilCriar=2073&tipoCriacao=C&configuracaoRUOIdCriar=" + modelo);
		assertEquals("E", row("SELECT ESTADO FROM RUO.T_RELATORIO_UNIDADE_ORGANICA WHERE ANO_CIVIL = 2073")[0]);

		// tipoCriacao=D creates from an uploaded file; the content is a PDF but the .txt name is
		// refused, so the check does not rest on the content alone.
		Response texto = c.postMultipart("/ListaRUOs?_submit=criarRUOForm", "docEntryCriar", "ruo.txt", PDF, "codeInstituicCriar=1",
				"anoCivilCriar=2074", "tipoCriacao=D");
		assertEquals("O ficheiro tem de ser um PDF.", texto.json().getJSONArray("messages").getJSONObject(0).getString("message"));
		c.postMultipart("/ListaRUOs?_submit=criarRUOForm", "docEntryCriar", "ruo.pdf", PDF, "codeInstituicCriar=1", "anoCivilCriar=2074",
				"tipoCriacao=D");
		// An uploaded report is stored directly as published, with uploads allowed.
		Object[] carregado = row("SELECT ESTADO, PERMITE_UPLOAD FROM RUO.T_RELATORIO_UNIDADE_ORGANICA WHERE ANO_CIVIL = 2074");
		assertArrayEquals(new Object[] {"P", "S"}, carregado);
		// The public download answers exactly the uploaded bytes.
		assertArrayEquals(PDF, c.get("/RelatorioUnidadeOrganica?_document=publicacaoRUO&anoCivil=2074&codInstituic=1").bytes);
	}

	@Test
	public void editScreenIsLockedForAnotherSessionUntilTheLockIsTaken() throws Exception {
		Client a = staff();
		long id = ruo(a, 2075, modelo(a, "RUO modelo do bloqueio"));
		// Opening by id takes the edit lock for session a.
		JSONObject edicao = a.get("/EdicaoRUO?RUOId=" + id).json();
		assertEquals("ruo/funcionario/relatorio/edicaoRUO.jsp", edicao.getString("view"));
		assertEquals(id, edicao.getJSONObject("results").getLong("RUOId"));
		assertEquals("Instituto Politécnico de Exemplo", edicao.getJSONObject("results").getString("descInstituicao"));

		Client b = staff();
		// Session b gets the warning view instead of the edit screen while a holds the lock.
		assertEquals("ruo/funcionario/relatorio/avisoRUOEmEdicao.jsp", b.get("/EdicaoRUO?ruoId=" + id).json().getString("view"));
		// The grid action is refused for b as well, and the state stays in edition.
		JSONObject bloqueado = b.put(GRID, "{\"id\":" + id + ",\"businessId\":\"" + id + "\",\"action\":\"F\"}").json().getJSONObject("ajax");
		assertFalse(bloqueado.getBoolean("success"));
		assertEquals("A RUO está aberta para edição noutra sessão.", bloqueado.getString("message"));
		assertEquals("E", ruoRow(id)[0]);

		// invalidateLock=true lets b take the lock over, after which it is a that gets the
		// warning.
		assertEquals("ruo/funcionario/relatorio/edicaoRUO.jsp", b.get("/EdicaoRUO?ruoId=" + id + "&invalidateLock=true").json().getString("view"));
		assertEquals("ruo/funcionario/relatorio/avisoRUOEmEdicao.jsp", a.get("/EdicaoRUO?ruoId=" + id).json().getString("view"));
		b.get("/ListaRUOs"); // leaving for the list frees b's locks
		assertEquals("ruo/funcionario/relatorio/edicaoRUO.jsp", a.get("/EdicaoRUO?ruoId=" + id).json().getString("view"));
	}

	@Test
	public void editActionsChangeTheStateAndPublishThePdfs() throws Exception {
		Client c = staff();
		long id = ruo(c, 2076, modelo(c, "RUO modelo das acoes"));
		// Opening the screen keeps this report in the session; the later /EdicaoRUO calls carry no
		// id and act on it.
		c.get("/EdicaoRUO?ruoId=" + id);

		// The preview renders the report from its model without changing its state.
		Response preview = c.get("/EdicaoRUO?_document=previewRUO");
		assertEquals("application/pdf", preview.contentType);
		assertTrue(preview.body.startsWith("%PDF"));

		// Validating and publishing are both refused while the report is in edition.
		String refused = c.get("/EdicaoRUO?validar=true").json().getJSONArray("messages").getJSONObject(0).getString("message");
		assertEquals("O estado da RUO não permite a validação.", refused);
		String semPublicar = c.get("/EdicaoRUO?publicar=true").json().getJSONArray("messages").getJSONObject(0).getString("message");
		assertEquals("O estado da RUO não permite a publicação.", semPublicar);

		// this staff member may also validate and publish, so finalising goes on to publishing
		assertEquals("P", c.get("/EdicaoRUO?finalizar=true").json().getJSONObject("results").getString("estado"));
		// Publishing fills all three document ids: public, private and semi-private.
		Object[] publicada = ruoRow(id);
		assertNotNull(publicada[1]);
		assertNotNull(publicada[2]);
		assertNotNull(publicada[3]);
		Response pdf = c.get("/RelatorioUnidadeOrganica?_document=publicacaoRUO&anoCivil=2076&codInstituic=1");
		assertEquals("application/pdf", pdf.contentType);
		assertTrue(pdf.body.startsWith("%PDF"));
		// A client that has not signed in gets a JSON answer instead of the PDF.
		Response visitante = HostTestSupport.client().get("/RelatorioUnidadeOrganica?_document=publicacaoRUO&anoCivil=2076&codInstituic=1");
		assertTrue(visitante.contentType.startsWith("application/json"), "a visitor who has not signed in gets no document");
		// When no report of institution 1 exists for the year, the download answers the class name
		// of the exception.
		Response semRUO = c.get("/RelatorioUnidadeOrganica?_document=publicacaoRUO&anoCivil=2079&codInstituic=1");
		assertEquals("pt.bratevex.siges.ruo.rules.utils.RUOException", semRUO.json().getString("exception"));

		c.get("/EdicaoRUO?atualizar=true");
		// Refreshing replaces the documents, so the private document id changes.
		assertNotEquals(publicada[2], ruoRow(id)[2], "refreshing writes new PDFs");

		// Removing the publication returns the report to edition and clears its public document.
		assertEquals("E", c.get("/EdicaoRUO?removerPublicacao=true").json().getJSONObject("results").getString("estado"));
		assertNull(ruoRow(id)[1]);

		// awaiting validation (no screen leaves it there for this user): invalidating sends it back to edition
		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		try {
			RelatorioUnidadeOrganica ruo = RelatorioUnidadeOrganicaRules.getInstance(siges).getRUO(id);
			ruo.setEstado('F');
			siges.getRUO().getRelatorioUnidadeOrganicaDataSet().update(ruo);
		}
		finally {
			SIGESFactory.closeSession();
		}
		// The reason is URL-encoded in the request and stored decoded.
		c.get("/EdicaoRUO?invalidar=true&razaoInvalidacao=Falta%20o%20plano");
		// State is column 0 and the reason is column 4 of ruoRow.
		assertArrayEquals(new Object[] {"E", "Falta o plano"}, new Object[] {ruoRow(id)[0], ruoRow(id)[4]});
		// A report in edition that carries an invalidation reason is shown as Invalidada rather
		// than Em edição.
		assertEquals("Invalidada", gridRows(c.get(GRID + "&anoCivilFilter=2076")).getJSONObject(0).getString("estado"));
	}

	@Test
	public void gridRowActionsRunTheFlowAndDeleteRemovesTheRuo() throws Exception {
		Client c = staff();
		long id = ruo(c, 2077, modelo(c, "RUO modelo da grelha"));
		// The JSON of a grid row without its action value; each PUT appends an action code and the
		// closing brace.
		String linha = "{\"id\":" + id + ",\"businessId\":\"" + id + "\",\"reason\":\"r\",\"action\":";

		// Finalising from the grid goes on to publishing for this user, as on the edit screen.
		JSONObject finalizada = c.put(GRID, linha + "\"F\"}").json().getJSONObject("ajax");
		assertEquals("Publicada", finalizada.getJSONArray("result").getJSONObject(0).getString("estado"));
		assertEquals("Em edição", gridRows(c.put(GRID, linha + "\"R\"}")).getJSONObject(0).getString("estado"));
		// Validation from edition is refused, and the message names the condition rule and the
		// status code.
		JSONObject recusada = c.put(GRID, linha + "\"V\"}").json().getJSONObject("ajax");
		assertFalse(recusada.getBoolean("success"));
		assertEquals("netpa.RUO.relatorioUnidadeOrganica.canValidarRUOObj: The condition rule was invalid [STATUS_INVALIDO]", recusada.getString("message"));

		assertTrue(c.delete(GRID + "&id=" + id).json().getJSONObject("ajax").getBoolean("success"));
		assertNull(ruoRow(id));
	}

	@Test
	public void bulkRefreshUpdatesThePublishedRuos() throws Exception {
		Client c = staff();
		long id = ruo(c, 2078, modelo(c, "RUO modelo da atualizacao"));
		// One request both opens the report and finalises it, which publishes it.
		c.get("/EdicaoRUO?ruoId=" + id + "&finalizar=true");
		Object documento = ruoRow(id)[1];

		// The grid request leaves the 2078 year filter in the session; the bulk refresh below is
		// expected to count only the one published report, a total of 1.
		c.get(GRID + "&anoCivilFilter=2078");
		JSONObject worker = null;
		// Polls at most 50 times with 100 ms pauses (none before the first call), about five
		// seconds, and stops once the worker reports hasEnded; if it never ends, the assertions
		// check its last answer.
		for (int i = 0; i < 50 && (worker == null || !worker.getBoolean("hasEnded")); i++) {
			if (worker != null)
				Thread.sleep(100);
			worker = c.get("/ListaRUOs?_ajax=atualizaPublicadas").json().getJSONObject("ajax");
		}
		// The worker's counters come back as strings.
		assertEquals("1", worker.getJSONObject("props").getString("atualizadas"));
		assertEquals("1", worker.getJSONObject("props").getString("total"));
		assertNotEquals(documento, ruoRow(id)[1]);
	}

	@Test
	public void stateSettingsSendTheMailOfAStateChange() throws Exception {
		Client c = staff();
		assertEquals("ruo/funcionario/configuracao/config.jsp", c.get("/ConfiguracoesRUO").json().getString("view"));
		String grid = "/ConfiguracoesRUO?_ajax=notificacoesEstado";
		// The settings row for the in-edition state, read from the table as shipped.
		long notificacao = ((Number) row("SELECT ID FROM RUO.T_NOTIFICACAO_RUO WHERE ESTADO = 'E'")[0]).longValue();
		// Turns staff mail on for that state with an address and a message template whose
		// ${relatorio.anoCivil} and ${estado} are filled when the mail is built.
		JSONObject editada = c.put(grid, "{\"id\":" + notificacao + ",\"notificarFuncionarios\":\"S\",\"emailFuncionarios\":\"ruo.qualidade@example.org\","
			+ "\"msgFuncionarios\":\"RUO ${relatorio.anoCivil}: ${estado}\"}").json().getJSONObject("ajax").getJSONArray("result").getJSONObject(0);
		assertEquals("Em edição", editada.getString("descricaoCalc"));

		RUOConfiguration configuracao = RUOConfiguration.getInstance();
		// The switch lives on the shared RUOConfiguration instance, so it is put back to
		// NAO_ENVIA_EMAIL in finally, whatever the outcome.
		configuracao.setControloEnvioNotificacao(RUOConfiguration.ENVIA_EMAIL_DESTINATARIO);
		try {
			// A new 2080 report enters the in-edition state, which raises the alert that /_alerts
			// then processes into a mail in the outbox.
			ruo(c, 2080, modelo(c, "RUO modelo do aviso"));
			assertEquals(200, c.get("/_alerts").status);
		}
		finally {
			configuracao.setControloEnvioNotificacao(RUOConfiguration.NAO_ENVIA_EMAIL);
		}
		boolean enviado = false;
		// Any outbox file that has both the header and the filled template counts, for example
		// "RUO 2080: Em edição" from the year and the state label.
		for (File mail : new File(System.getProperty("dif.outbox.dir")).listFiles()) {
			String text = Files.readString(mail.toPath(), StandardCharsets.UTF_8);
			enviado |= text.contains("To: ruo.qualidade@example.org") && text.contains("RUO 2080: Em edição");
		}
		assertTrue(enviado);

		// Turns the row off again so that later state changes send no mail.
		c.put(grid, "{\"id\":" + notificacao + ",\"notificarFuncionarios\":\"N\"}");
		assertEquals("N", row("SELECT NOTIFICAR_FUNCIONARIOS FROM RUO.T_NOTIFICACAO_RUO WHERE ID = ?", notificacao)[0]);
	}

	/** The shipped settings row of each state: off (no mail, no failure) until the screen turns the "Publicada" one on. */
	@Test
	public void shippedStateSettingsSendNothingUntilTurnedOn() throws Exception {
		Client c = staff();
		String grid = "/ConfiguracoesRUO?_ajax=notificacoesEstado";
		// The published-state settings row, which stays off until the PUT below.
		long publicada = ((Number) row("SELECT ID FROM RUO.T_NOTIFICACAO_RUO WHERE ESTADO = 'P'")[0]).longValue();
		long modelo = modelo(c, "RUO modelo das notificacoes");
		// The outbox is read before any change, so only mails added by this test are compared.
		List<String> antes = mailsRUO();
		RUOConfiguration configuracao = RUOConfiguration.getInstance();
		configuracao.setControloEnvioNotificacao(RUOConfiguration.ENVIA_EMAIL_DESTINATARIO);
		try {
			// Finalising a 2071 report goes through edition and publication, so at least two
			// alerts are processed, yet the off rows add no RUO mail.
			c.get("/EdicaoRUO?ruoId=" + ruo(c, 2071, modelo) + "&finalizar=true");
			assertTrue(c.get("/_alerts").json().getInt("processed") >= 2);
			assertEquals(antes, mailsRUO());

			// Two recipients are given separated by ';'.
			c.put(grid, "{\"id\":" + publicada + ",\"notificarFuncionarios\":\"S\",\"emailFuncionarios\":\"ruo.a@example.org;ruo.b@example.org\","
				+ "\"msgFuncionarios\":\"RUO ${relatorio.anoCivil} publicado\"}");
			c.get("/EdicaoRUO?ruoId=" + ruo(c, 2081, modelo) + "&finalizar=true");
			c.get("/_alerts");
		}
		finally {
			configuracao.setControloEnvioNotificacao(RUOConfiguration.NAO_ENVIA_EMAIL);
			// The row is turned off in finally as well, because a failure part way would otherwise
			// leave published reports sending mail in other tests.
			c.put(grid, "{\"id\":" + publicada + ",\"notificarFuncionarios\":\"N\"}");
		}
		List<String> novos = mailsRUO();
		// What is left is the mails added since the snapshot, all of which must belong to the 2081
		// report.
		novos.removeAll(antes);
		assertFalse(novos.isEmpty());
		for (String mail : novos)
			assertTrue(mail.contains("To: ruo.a@example.org, ruo.b@example.org\r\n") && mail.contains("RUO 2081 publicado"), mail);
	}

	/** The RUO notification mails in the outbox. */
	private static List<String> mailsRUO() throws Exception {
		List<String> mails = new ArrayList<String>();
		// A missing outbox directory makes listFiles return null, which is treated as no mails.
		File[] files = new File(System.getProperty("dif.outbox.dir")).listFiles();
		for (File mail : files == null ? new File[0] : files) {
			String text = Files.readString(mail.toPath(), StandardCharsets.UTF_8);
			// Only files containing NotificacaoRuo count, which keeps other applications' mails
			// out of the comparisons.
			if (text.contains("NotificacaoRuo"))
				mails.add(text);
		}
		return mails;
	}

	@Test
	public void reportContextAndUploadReplacementFlow() throws Exception {
		Client c = staff();
		long id = ruo(c, 2079, modelo(c, "RUO modelo do contexto"));
		// The upload uses -2, stored as a report with no institution, so it does not clash with
		// the 2079 report of institution 1 just created.
		c.postMultipart("/ListaRUOs?_submit=criarRUOForm", "docEntryCriar", "ruo.pdf", PDF, "codeInstituicCriar=-2", "anoCivilCriar=2079",
				"tipoCriacao=D");
		long carregado = ((Number) row("SELECT ID FROM RUO.T_RELATORIO_UNIDADE_ORGANICA WHERE ANO_CIVIL = 2079 AND CD_INSTITUIC IS NULL")[0]).longValue();

		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		try {
			IReportTemplateContext contexto = ReportTemplateManager.getReportTemplateContext("RUOReport");
			assertEquals("templates/ruo/modeloPublicacaoRUO.ftl", contexto.getTemplateURL());
			// The context looks up the report by its id as a string and builds the template
			// variables from it.
			Map<String, Object> vars = contexto.getContextVarsForBusinessObject(contexto.getReportInstanceAssociatedBusinessObjectByID(String.valueOf(id)));
			// Read through Number because the variable's numeric type is not fixed here.
			assertEquals(2079L, ((Number) vars.get("ano_civil")).longValue());
			assertNotNull(vars.get("now"));

			// A staff user with the id, name, staff code 201, individual 2001 and the
			// administrative group; any other attribute is null.
			FuncionarioUser funcionario = new FuncionarioUser(new IDIFUser() {

				public String getID() {
					return "funcionario";
				}

				public String getName() {
					return "Funcionário de Exemplo";
				}

				public Object getAttribute(String key) {
					return "codeFuncionario".equals(key) ? Long.valueOf(201) : "idIndividuo".equals(key) ? Long.valueOf(2001) : null;
				}

				public boolean isInGroup(String groupId) {
					return "funcionariosAdministrativos".equals(groupId);
				}
			});
			DocumentRepositoryEntry novo = new DocumentRepositoryEntry();
			novo.setFileName("novo.pdf");
			novo.setMimeType("pdf");
			novo.setBytes("%PDF-1.4\n% novo\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));

			// a RUO filled in on the screens has no uploaded file to replace
			FlowActionResult<RelatorioUnidadeOrganica> recusado = RUOFlow.getInstance(siges).modificarRUOUploadExterno(funcionario, id, novo);
			assertEquals(FlowActionResults.FAILED, recusado.getResult());
			assertTrue(recusado.getException().getMessage().contains("canModificarRUOUploadExterno: The condition rule was invalid"));

			FlowActionResult<RelatorioUnidadeOrganica> feito = RUOFlow.getInstance(siges).modificarRUOUploadExterno(funcionario, carregado, novo);
			assertEquals(FlowActionResults.SUCCESS, feito.getResult(), String.valueOf(feito.getException()));
		}
		finally {
			// Both sessions that these direct calls opened are closed even when an assertion
			// fails.
			SIGESFactory.closeSession();
			DIFRepositoryFactory.closeSession();
		}
		// Without codInstituic the download finds the report with no institution and answers the
		// replaced file.
		assertEquals("%PDF-1.4\n% novo\n%%EOF\n", c.get("/RelatorioUnidadeOrganica?_document=publicacaoRUO&anoCivil=2079").body);
	}
}
