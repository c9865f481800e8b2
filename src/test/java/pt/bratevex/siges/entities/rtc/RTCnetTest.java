/*
 * Runs the rtcnet application end to end through the host test client, logged in as the staff
 * sample user. It then checks the results by reading the test database directly over JDBC. The
 * helpers build on each other: funcionario opens a session, novoModelo creates a model in the
 * models grid, novoRTC creates a report from that model and returns its id, and edicao sends the
 * edit screen's actions as query parameters. Each test uses its own civil year, so its queries by
 * year match only its own rows. Tests that change shared settings (profile actions, a state's
 * notification, the sending mode) put them back in finally blocks.
 */
package pt.bratevex.siges.entities.rtc;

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

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.HostTestSupport.Client;
import pt.bratevex.dif.HostTestSupport.Response;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.siges.rtc.rules.RTCFlow;
import pt.bratevex.siges.users.FuncionarioUser;

/**
 * The rtcnet jobs through the host, as the staff sample user, on models and reports made through the application's
 * own screens. Civil years 2071-2079 and models named "RTC teste ..." are this class's own.
 */
public class RTCnetTest {

	/**
	 * Starts with the PDF header. ISO-8859-1 maps each character to exactly one byte, so the
	 * download check can turn the bytes back into the same string and compare them exactly.
	 */
	private static final byte[] PDF = "%PDF-1.4\n%RTC teste\n".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * Each call gets a new client and a new login. The lock test relies on this to have a second,
	 * separate session. The test fails at once if the login reply does not report success.
	 */
	private static Client funcionario() {
		Client c = HostTestSupport.client();
		assertTrue(c.login("funcionario", "funcionario").json().getBoolean("login"));
		return c;
	}

	/**
	 * On a status other than 200, the failure message is the response body. On success it returns
	 * the "ajax" object that wraps every _ajax reply.
	 */
	private static JSONObject ajax(Response r) {
		assertEquals(200, r.status, r.body);
		return r.json().getJSONObject("ajax");
	}

	/** One row of a query on the test database, as an array of its columns. */
	private static Object[] row(String sql, Object... params) throws Exception {
		// Each lookup opens its own connection. The connection and statement are closed when the
		// block ends, including when an exception is thrown.
		try (Connection c = DriverManager.getConnection(System.getProperty("siges.jdbc.url"), "sa", "");
				PreparedStatement s = c.prepareStatement(sql)) {
			// JDBC parameter indexes start at 1, hence i + 1.
			for (int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			try (ResultSet rs = s.executeQuery()) {
				// Returns null when no row matches. assertNull(row(...)) uses this to check a
				// deletion, while callers that index [0] directly assume the row exists.
				if (!rs.next())
					return null;
				// Only the first row is read. With the IN (?, ?) query in the models test, the
				// result is non-null if either id is still there.
				Object[] result = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getObject(i + 1);
				return result;
			}
		}
	}

	private static String estado(long rtcId) throws Exception {
		// String.valueOf turns a null column into the text "null" instead of throwing. A missing
		// row throws a NullPointerException at [0].
		return String.valueOf(row("SELECT ESTADO FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ID = ?", rtcId)[0]);
	}

	/** A new active model of institution 1 through the models grid (REST POST, operacao=INSERIR). */
	private static long novoModelo(Client c, String descricao) {
		// The JSON body is built by concatenation, so a description containing a quote would break
		// it. The key tableInstituic.codeInstituic sets institution 1.
		JSONObject r = ajax(c.post("/ListarConfiguracoesRTC?_ajax=getConfiguracoes&operacao=INSERIR",
				"{\"descricao\":\"" + descricao + "\",\"ativo\":\"S\",\"tableInstituic.codeInstituic\":\"1\"}"));
		assertTrue(r.getBoolean("success"), r.toString());
		// The new model's id is read from the first row of the reply's result array.
		return r.getJSONArray("result").getJSONObject(0).getLong("id");
	}

	/** Creates the RTC of institution 1 and that year from the list (criarAction) and follows the redirect. */
	private static long novoRTC(Client c, long anoCivil, long modeloId) {
		Response r = c.get("/ListaRTCs?criarAction=true&codeInstituicao=1&anoCivil=" + anoCivil + "&modeloId=" + modeloId);
		// The reply is a redirect such as "/EdicaoRTC?RTCId=42". The id is the text after the
		// first '=', so this gives 42.
		String redirect = r.json().getString("redirect");
		assertTrue(redirect.startsWith("/EdicaoRTC?RTCId="), r.body);
		return Long.parseLong(redirect.substring(redirect.indexOf('=') + 1));
	}

	private static JSONObject edicao(Client c, long rtcId, String params) {
		// The extra parameters follow an '&' only when there are any. So "" just opens the screen,
		// and "finalizar=true" with id 7 requests "/EdicaoRTC?rtcId=7&finalizar=true".
		Response r = c.get("/EdicaoRTC?rtcId=" + rtcId + (params.isEmpty() ? "" : "&" + params));
		assertEquals(200, r.status, r.body);
		return r.json();
	}

	@Test
	public void startUpRegistersTheApplicationAndItsStages() {
		JSONObject home = HostTestSupport.client().get("/").json();
		assertEquals("RTC Net", home.getJSONObject("applications").getString("rtcnet"));
		assertEquals("ManutencaoRTCsService", home.getJSONObject("stages").getString("EdicaoRTC"));
		// Uses an anonymous client. The check lower-cases the problems list, so a problem
		// mentioning RTC in any letter case fails the test.
		assertFalse(home.getJSONArray("problems").toString().toLowerCase().contains("rtc"), home.toString());
	}

	@Test
	public void modelsAreInsertedCopiedConfiguredExportedImportedAndDeleted() throws Exception {
		Client c = funcionario();
		assertEquals("rtc/funcionario/configuracao/listarconfiguracoes.jsp", c.get("/ListarConfiguracoesRTC").json().getString("view"));
		JSONArray instituicoes = ajax(c.get("/ListarConfiguracoesRTC?_ajax=getInstituic")).getJSONArray("result");
		// The institution combo of the models grid starts with the entry "-1". The copy below uses
		// that value and is stored with a null institution.
		assertEquals("-1", instituicoes.getJSONObject(0).getString("id"));

		long modelo = novoModelo(c, "RTC teste modelo");
		// A new model gets its report template row straight away.
		assertNotNull(row("SELECT REPORT_TEMPLATE_ID FROM RTC.T_CONFIGURACAO_RTC WHERE ID = ?", modelo)[0]);
		// The PUT sends only the id and a new description. The reply echoes the edited row.
		JSONObject editado = ajax(c.put("/ListarConfiguracoesRTC?_ajax=getConfiguracoes", "{\"id\":\"" + modelo + "\",\"descricao\":\"RTC teste modelo 2\"}"));
		assertEquals("RTC teste modelo 2", editado.getJSONArray("result").getJSONObject(0).getString("descricao"));

		JSONObject configurar = c.get("/ConfigurarModeloRTC?configuracaoId=" + modelo + "&codeInstituic=1").json().getJSONObject("results");
		assertEquals("RTC teste modelo 2", configurar.getJSONObject("configuracao").getString("descricao"));
		assertEquals("Instituto Politécnico de Exemplo", configurar.getString("descInstituicao"));

		// COPIAR copies the model named by configuracaoIdOrigem. The body supplies the copy's own
		// description, an inactive flag and institution -1.
		JSONObject copia = ajax(c.post("/ListarConfiguracoesRTC?_ajax=getConfiguracoes&operacao=COPIAR&configuracaoIdOrigem=" + modelo,
				"{\"descricao\":\"RTC teste copia\",\"ativo\":\"N\",\"tableInstituic.codeInstituic\":\"-1\"}"));
		long copiaId = copia.getJSONArray("result").getJSONObject(0).getLong("id");
		assertNull(row("SELECT CD_INSTITUIC FROM RTC.T_CONFIGURACAO_RTC WHERE ID = ?", copiaId)[0], "copied as the general model");

		// The export is a JSON document holding jsonRTC and jsonReportTemplate. Its bytes are sent
		// back to the import below unchanged.
		Response export = c.get("/ListarConfiguracoesRTC?_document=export&configuracaoId=" + modelo);
		JSONObject exported = JSONObject.fromObject(new String(export.bytes, StandardCharsets.UTF_8));
		assertEquals(1, exported.getJSONObject("jsonRTC").getInt("codeInstituic"));
		assertEquals("RTCReport", exported.getJSONObject("jsonReportTemplate").getString("contextClassId"));

		c.postMultipart("/ListarConfiguracoesRTC?_submit=importConfForm", "importacaoJSON", "modelo.json", export.bytes,
				"codeInstituicImportar=1", "descricaoImportar=RTC teste importado");
		// The import reply is not read, so the new row is found by its description.
		Object[] importado = row("SELECT ID, ATIVO, REPORT_TEMPLATE_ID FROM RTC.T_CONFIGURACAO_RTC WHERE DESCRICAO = 'RTC teste importado'");
		assertEquals("N", importado[1], "an imported model starts inactive");
		assertNotNull(importado[2]);

		// The ajax delete answers with an empty string. The imported copy is then removed through
		// the grid's DELETE, and a single IN query confirms both are gone.
		assertEquals("", c.get("/ListarConfiguracoesRTC?_ajax=delete&idToDelete=" + copiaId).json().getString("ajax"));
		c.delete("/ListarConfiguracoesRTC?_ajax=getConfiguracoes&id=" + importado[0]);
		assertNull(row("SELECT ID FROM RTC.T_CONFIGURACAO_RTC WHERE ID IN (?, ?)", copiaId, importado[0]));
	}

	@Test
	public void theListOffersItsCombosCreatesAnRTCAndShowsItInTheGrid() throws Exception {
		Client c = funcionario();
		JSONObject lista = c.get("/ListaRTCs").json();
		assertEquals("rtc/funcionario/relatorio/listaRTCs.jsp", lista.getString("view"));
		assertTrue(lista.getJSONObject("results").getBoolean("funcionarioPodeAtualizar"));
		// The list screen's institution combo starts with "-2", the same value the upload form
		// sends below, where it leaves the institution empty.
		assertEquals("-2", ajax(c.get("/ListaRTCs?_ajax=getInstituic")).getJSONArray("result").getJSONObject(0).getString("id"));

		long modelo = novoModelo(c, "RTC teste lista");
		// The models combo for institution 1 must already offer the active model created just
		// above.
		assertTrue(ajax(c.get("/ListaRTCs?_ajax=configuracoesRTC&codeInstituicCriar=1")).getJSONArray("result").toString().contains("RTC teste lista"));

		// A new report starts in state E, which the grid shows as "Em edição".
		long rtc = novoRTC(c, 2071, modelo);
		assertEquals("E", estado(rtc));
		assertEquals(rtc, novoRTC(c, 2071, modelo), "creating it again opens the one that exists");

		// Filters by year, institution, state and origin. With the origin FICHEIRO instead, the
		// same year gives a total of 0.
		JSONArray grid = ajax(c.get("/ListaRTCs?_ajax=relatoriosTecnicoCientifico&anoCivilFilter=2071&codInstituic=1&estadoFilter=E&origemFilter=PREENCHIMENTO")).getJSONArray("result");
		assertEquals(1, grid.size());
		assertEquals("Em edição", grid.getJSONObject(0).getString("estado"));
		assertEquals(0, ajax(c.get("/ListaRTCs?_ajax=relatoriosTecnicoCientifico&anoCivilFilter=2071&origemFilter=FICHEIRO")).getInt("total"));

		// grid DELETE removes the report and its report instance
		Object instancia = row("SELECT REPORT_INSTANCE_ID FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ID = ?", rtc)[0];
		// The instance id is read before the DELETE, because afterwards the report row that points
		// to it is gone.
		c.delete("/ListaRTCs?_ajax=relatoriosTecnicoCientifico&id=" + rtc);
		assertNull(row("SELECT ID FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ID = ?", rtc));
		assertNull(row("SELECT ID FROM DIF.REPORT_INSTANCE WHERE ID = ?", instancia));
	}

	@Test
	public void theCreationFormMakesAnRTCFromAModelOrFromAnUploadedPDFWhoseFileTheFlowCanReplace() throws Exception {
		Client c = funcionario();
		long modelo = novoModelo(c, "RTC teste formulario");

		// Creating from a model (tipoCriacao=C) without a model id is refused with an error keyed
		// "configuracaortcidcriar", and no row is written for the year.
		JSONObject semModelo = c.get("/ListaRTCs?_submit=criarRTCForm&tipoCriacao=C&codeInstituicCriar=1&anoCivilCriar=2072").json();
		assertTrue(semModelo.getJSONObject("errors").has("configuracaortcidcriar"), semModelo.toString());
		assertNull(row("SELECT ID FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ANO_CIVIL = 2072"));

		c.get("/ListaRTCs?_submit=criarRTCForm&tipoCriacao=C&codeInstituicCriar=1&anoCivilCriar=2072&configuracaoRTCIdCriar=" + modelo);
		assertEquals("E", row("SELECT ESTADO FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ANO_CIVIL = 2072")[0]);

		// An upload (tipoCriacao=D) of a .txt file is answered with this message.
		JSONObject naoPDF = c.postMultipart("/ListaRTCs?_submit=criarRTCForm", "docEntryCriar", "rtc.txt", "texto".getBytes(),
				"tipoCriacao=D", "codeInstituicCriar=-2", "anoCivilCriar=2073").json();
		assertEquals("O ficheiro tem de ser um PDF.", naoPDF.getJSONArray("messages").getJSONObject(0).getString("message"));

		// A PDF upload for institution -2 creates the report directly in state P with
		// PERMITE_UPLOAD set to S. The columns are read in the order ID, ESTADO, PERMITE_UPLOAD,
		// ID_DOCUMENTO, CD_INSTITUIC.
		c.postMultipart("/ListaRTCs?_submit=criarRTCForm", "docEntryCriar", "rtc2073.pdf", PDF, "tipoCriacao=D", "codeInstituicCriar=-2",
				"anoCivilCriar=2073", "configuracaoRTCIdCriar=" + modelo);
		Object[] upload = row("SELECT ID, ESTADO, PERMITE_UPLOAD, ID_DOCUMENTO, CD_INSTITUIC FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ANO_CIVIL = 2073");
		assertEquals("P", upload[1]);
		assertEquals("S", upload[2]);
		assertNull(upload[4], "the general model leaves the institution empty");

		// the public download of the uploaded report: the file itself
		Response pdf = c.get("/RelatorioAvaliacaoTecnicoCientifico?_document=publicacaoRTC&anoCivil=2073");
		// The public download by year alone returns the uploaded bytes unchanged.
		assertEquals("application/pdf", pdf.contentType);
		assertEquals(new String(PDF, StandardCharsets.ISO_8859_1), new String(pdf.bytes, StandardCharsets.ISO_8859_1));

		// job 25: the flow replaces the uploaded file
		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		DocumentRepositoryEntry novo = new DocumentRepositoryEntry();
		novo.setName("rtc2073-v2.pdf");
		novo.setFileName("rtc2073-v2.pdf");
		novo.setMimeType("PDF");
		// The new content carries the marker "%v2". The last download is checked for that marker.
		novo.setBytes("%PDF-1.4\n%v2\n".getBytes(StandardCharsets.ISO_8859_1));
		FlowActionResult<RelatorioTecnicoCientifico> result = RTCFlow.getInstance(siges)
				.modificarRTCUploadExterno(new FuncionarioUser(funcionarioUser()), ((Number) upload[0]).longValue(), novo);
		assertEquals(FlowActionResults.SUCCESS, result.getResult(), String.valueOf(result.getException()));
		Object novoDocumento = row("SELECT ID_DOCUMENTO FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ID = ?", upload[0])[0];
		// The replacement gets a new document id, and the old repository row must no longer exist.
		assertNotEquals(upload[3], novoDocumento);
		assertNull(row("SELECT ID FROM DIF.DOCUMENT_REPOSITORY WHERE ID = ?", upload[3]), "the old file is deleted");
		assertTrue(new String(c.get("/RelatorioAvaliacaoTecnicoCientifico?_document=publicacaoRTC&anoCivil=2073").bytes).contains("%v2"));
	}

	private static IDIFUser funcionarioUser() {
		// A minimal user with id and name "funcionario". Its codeFuncionario attribute is 201, the
		// same staff code accao filters on, and every other attribute is null. It belongs only to
		// the group funcionariosAdministrativos.
		return new IDIFUser() {

			public String getID() {
				return "funcionario";
			}

			public String getName() {
				return "funcionario";
			}

			public Object getAttribute(String key) {
				return "codeFuncionario".equals(key) ? Long.valueOf(201) : null;
			}

			public boolean isInGroup(String groupId) {
				return "funcionariosAdministrativos".equals(groupId);
			}
		};
	}

	@Test
	public void theEditScreenLocksTheRTCAgainstOtherSessionsUntilTheLockIsTaken() {
		Client c = funcionario();
		long rtc = novoRTC(c, 2074, novoModelo(c, "RTC teste lock"));
		// The first session to open the screen gets the edit view, and the report is then held for
		// it.
		JSONObject aberta = edicao(c, rtc, "");
		assertEquals("rtc/funcionario/relatorio/edicaoRTC.jsp", aberta.getString("view"));
		assertEquals("E", aberta.getJSONObject("results").getString("estado"));

		Client outra = funcionario();
		// The second session opening the same report gets the warning view instead.
		assertEquals("rtc/funcionario/relatorio/avisoRTCEmEdicao.jsp", edicao(outra, rtc, "").getString("view"));
		outra.get("/ListaRTCs");
		// A grid PUT with action F from the second session is refused with the lock message.
		JSONObject recusada = ajax(outra.put("/ListaRTCs?_ajax=relatoriosTecnicoCientifico", "{\"businessId\":\"" + rtc + "\",\"action\":\"F\"}"));
		assertFalse(recusada.getBoolean("success"));
		assertEquals("A RTC está aberta para edição noutra sessão.", recusada.getString("message"));

		// invalidateLock=true hands the lock to the second session. After that, the first session
		// is the one that gets the warning view.
		assertEquals("rtc/funcionario/relatorio/edicaoRTC.jsp", edicao(outra, rtc, "invalidateLock=true").getString("view"));
		assertEquals("rtc/funcionario/relatorio/avisoRTCEmEdicao.jsp", edicao(c, rtc, "").getString("view"));
	}

	/** Takes away (false) or gives back (true) an RTC action of the staff sample user's own profile. */
	private static void accao(String accao, boolean ter, AccoesPerfis[] guardada) throws Exception {
		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		IDataSet<AccoesPerfis> dataSet = siges.getWEBCSD().getAccoesPerfisDataSet();
		// Giving an action back inserts a new row with the action and profile saved in
		// guardada[0]. It therefore needs an earlier call with false on the same array.
		if (ter) {
			AccoesPerfis nova = new AccoesPerfis();
			nova.setAccoes(guardada[0].getAccoes());
			nova.setPerfis(guardada[0].getPerfis());
			dataSet.insert(nova);
			return;
		}
		// Finds the single row that links the RTC action of that name to the profile of staff code
		// 201. The row is kept in guardada[0] and then deleted by its id.
		Query<AccoesPerfis> query = dataSet.query();
		query.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);
		query.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(), "201");
		query.equals(AccoesPerfis.FK().accoes().APLICACAO(), "RTC");
		query.equals(AccoesPerfis.FK().accoes().ACCAO(), accao);
		guardada[0] = query.singleValue();
		dataSet.delete(guardada[0].getId().toString());
	}

	private static String mensagem(JSONObject stage) {
		// The text of the first message in the stage's reply. It throws if there are no messages.
		return stage.getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	public void theSixEditActionsMoveTheRTCThroughItsStatesAndWriteItsPDFs() throws Exception {
		Client c = funcionario();
		long rtc = novoRTC(c, 2075, novoModelo(c, "RTC teste accoes"));
		edicao(c, rtc, "");

		// a refused condition: invalidating a report in edition
		c.get("/ListaRTCs");
		// Invalidating (action I) a report still in state E is refused by a condition rule. The
		// message names the rule and STATUS_INVALIDO.
		JSONObject recusada = ajax(c.put("/ListaRTCs?_ajax=relatoriosTecnicoCientifico", "{\"businessId\":\"" + rtc + "\",\"action\":\"I\",\"reason\":\"x\"}"));
		assertEquals("netpa.RTC.relatorioTecnicoCientifico.canInvalidarRTCObj: The condition rule was invalid [STATUS_INVALIDO]", recusada.getString("message"));

		// with every action, finalising validates and publishes at once: three PDFs
		assertEquals("A RTC foi finalizada e está em validação.", mensagem(edicao(c, rtc, "finalizar=true")));
		Object[] publicada = row("SELECT ESTADO, ID_DOCUMENTO, ID_DOCUMENTO_SEMIPRIVADO, ID_DOCUMENTO_PRIVADO FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ID = ?", rtc);
		assertEquals("P", publicada[0]);
		// i runs from 1 to 3, covering the public, semiprivate and private document columns. Each
		// one must point at an existing repository row.
		for (int i = 1; i < 4; i++)
			assertNotNull(row("SELECT ID FROM DIF.DOCUMENT_REPOSITORY WHERE ID = ?", publicada[i]));

		Response preview = c.get("/EdicaoRTC?rtcId=" + rtc + "&_document=previewRTC");
		assertEquals("application/pdf", preview.contentType);
		assertTrue(preview.body.startsWith("%PDF"));
		Response home = c.get("/RelatorioAvaliacaoTecnicoCientifico?_document=publicacaoRTC&anoCivil=2075&codInstituic=1");
		assertTrue(home.body.startsWith("%PDF"));
		// The same download request made without a login gets no PDF.
		assertFalse(HostTestSupport.client().get("/RelatorioAvaliacaoTecnicoCientifico?_document=publicacaoRTC&anoCivil=2075&codInstituic=1")
				.body.startsWith("%PDF"), "no document for an anonymous user");

		edicao(c, rtc, "atualizar=true");
		// Refreshing writes a new public document, so ID_DOCUMENTO changes.
		assertNotEquals(publicada[1], row("SELECT ID_DOCUMENTO FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ID = ?", rtc)[0]);

		// bulk refresh of the published reports of the grid (a background worker, asked again until it ends)
		JSONObject worker = ajax(c.get("/ListaRTCs?_ajax=atualizaPublicadas&anoCivilFilter=2075"));
		// Polls at most 50 times, 100 ms apart, which is about five seconds. If the worker has
		// still not ended, the assertion reads whatever counts it has reported.
		for (int i = 0; i < 50 && !worker.getBoolean("hasEnded"); i++) {
			Thread.sleep(100);
			worker = ajax(c.get("/ListaRTCs?_ajax=atualizaPublicadas&anoCivilFilter=2075"));
		}
		assertEquals("1", worker.getJSONObject("props").getString("atualizadas"));

		edicao(c, rtc, "");
		// Removing the publication returns the report to state E and clears its public document.
		assertEquals("A publicação da RTC foi removida.", mensagem(edicao(c, rtc, "removerPublicacao=true")));
		assertEquals("E", estado(rtc));
		assertNull(row("SELECT ID_DOCUMENTO FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ID = ?", rtc)[0]);

		// These single-element arrays hold the removed profile rows. The nested finally blocks
		// then give back VALIDAR before PUBLICAR, even when an assertion fails.
		AccoesPerfis[] publicar = new AccoesPerfis[1];
		AccoesPerfis[] validar = new AccoesPerfis[1];
		accao("PUBLICAR", false, publicar);
		try {
			edicao(c, rtc, "finalizar=true");
			assertEquals("V", estado(rtc), "without PUBLICAR finalising stops once validated");
			// The reason is sent URL-encoded and must be stored decoded.
			assertEquals("A RTC foi invalidada.", mensagem(edicao(c, rtc, "invalidar=true&razaoInvalidacao=Falta%20a%20sec%C3%A7%C3%A3o%202")));
			assertEquals("E", estado(rtc));
			assertEquals("Falta a secção 2", row("SELECT RAZAO_INVALIDACAO FROM RTC.T_RELATORIO_TECNICO_CIENTIFICO WHERE ID = ?", rtc)[0]);

			accao("VALIDAR", false, validar);
			try {
				// With both PUBLICAR and VALIDAR taken away, finalising stops at state F.
				edicao(c, rtc, "finalizar=true");
				assertEquals("F", estado(rtc));
			}
			finally {
				accao("VALIDAR", true, validar);
			}
			// Once VALIDAR is back, validar moves the report from F to V. Once PUBLICAR is back,
			// publicar then moves it to P.
			assertEquals("A RTC foi validada.", mensagem(edicao(c, rtc, "validar=true")));
			assertEquals("V", estado(rtc));
		}
		finally {
			accao("PUBLICAR", true, publicar);
		}
		assertEquals("A RTC foi publicada.", mensagem(edicao(c, rtc, "publicar=true")));
		assertEquals("P", estado(rtc));
	}

	@Test
	public void aModelsAreasAreFilledFromTheReportContextAndAnEmptyMandatoryAreaStopsFinalising() throws Exception {
		Client c = funcionario();
		// An imported model with an empty jsonRTC and two areas. The first is a FREEMARKER area
		// using ANO_CIVIL and ESTADO. The second is a mandatory HTML area with no content.
		String modelo = "{\"jsonRTC\":{},\"jsonReportTemplate\":{\"areas\":["
				+ "{\"title\":\"Dados\",\"type\":\"FREEMARKER\",\"content\":\"<p>Ano civil ${ANO_CIVIL}, estado ${ESTADO}</p>\"},"
				+ "{\"title\":\"Conclusoes\",\"type\":\"HTML\",\"content\":\"\",\"mandatory\":true}]}}";
		c.postMultipart("/ListarConfiguracoesRTC?_submit=importConfForm", "importacaoJSON", "areas.json", modelo.getBytes(StandardCharsets.UTF_8),
				"codeInstituicImportar=1", "descricaoImportar=RTC teste areas");
		Object modeloId = row("SELECT ID FROM RTC.T_CONFIGURACAO_RTC WHERE DESCRICAO = 'RTC teste areas'")[0];
		long rtc = novoRTC(c, 2076, ((Number) modeloId).longValue());

		Response preview = c.get("/EdicaoRTC?rtcId=" + rtc + "&_document=previewRTC");
		assertEquals("application/pdf", preview.contentType);
		PdfReader reader = new PdfReader(preview.bytes);
		// The first page of the preview shows the rendered area, for example "Ano civil 2076,
		// estado E".
		String texto = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(texto.contains("Ano civil 2076, estado E"), texto);

		JSONObject finalizar = edicao(c, rtc, "finalizar=true");
		// Finalising is refused and the message names the empty mandatory area. The report stays
		// in state E.
		assertEquals("Há áreas obrigatórias por preencher:<b> [Conclusoes]</b> Preencha-as e tente de novo.", mensagem(finalizar));
		assertEquals("E", estado(rtc));
	}

	@Test
	public void aStateChangeMailsTheAddressOfTheStatesNotification() throws Exception {
		Client c = funcionario();
		c.get("/ConfiguracoesRTC");
		// The notification row for state P. Its description is shown as "Publicada".
		long id = ((Number) row("SELECT ID FROM RTC.T_NOTIFICACAO_RTC WHERE ESTADO = 'P'")[0]).longValue();
		// Turns on staff notification for that state, with a recipient and a message that uses the
		// report's year and the state.
		JSONObject editada = ajax(c.put("/ConfiguracoesRTC?_ajax=notificacoesEstado", "{\"id\":\"" + id + "\",\"notificarFuncionarios\":\"S\","
				+ "\"emailFuncionarios\":\"rtc@example.pt\",\"msgFuncionarios\":\"<p>RTC teste ${relatorio.anoCivil}: ${estado}</p>\"}"));
		assertEquals("Publicada", editada.getJSONArray("result").getJSONObject(0).getString("descricaoCalc"));

		// Saves the global sending mode before switching it. The finally block restores it and
		// turns the state's staff notification off again.
		String antes = RTCConfiguration.getInstance().getControloEnvioNotificacao();
		RTCConfiguration.getInstance().setControloEnvioNotificacao(RTCConfiguration.ENVIA_EMAIL_DESTINATARIO);
		try {
			long rtc = novoRTC(c, 2077, novoModelo(c, "RTC teste alerta"));
			// With every action available, finalising reaches state P, the state whose
			// notification was turned on above.
			edicao(c, rtc, "finalizar=true");
			// The /_alerts request must answer 200 before the outbox is read.
			assertEquals(200, c.get("/_alerts").status);
		}
		finally {
			RTCConfiguration.getInstance().setControloEnvioNotificacao(antes);
			c.put("/ConfiguracoesRTC?_ajax=notificacoesEstado", "{\"id\":\"" + id + "\",\"notificarFuncionarios\":\"N\"}");
		}
		boolean enviado = false;
		// Reads every file in the dif.outbox.dir folder. The |= makes a single file holding both
		// the rendered message and the recipient's To header enough to pass.
		for (File mail : new File(System.getProperty("dif.outbox.dir")).listFiles()) {
			String text = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
			enviado |= text.contains("<p>RTC teste 2077: Publicada</p>") && text.contains("To: rtc@example.pt");
		}
		assertTrue(enviado, "a mail to rtc@example.pt in the outbox");
		// Confirms that the reset done in the finally block was saved.
		assertEquals("N", row("SELECT NOTIFICAR_FUNCIONARIOS FROM RTC.T_NOTIFICACAO_RTC WHERE ID = ?", id)[0]);
	}
}
