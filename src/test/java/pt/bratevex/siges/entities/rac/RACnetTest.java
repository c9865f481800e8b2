/*
 * Drives the RAC web jobs end to end through HostTestSupport clients logged in as "funcionario" or
 * "docente", and checks both the JSON answers and the rows read straight from the database over
 * JDBC. The helpers at the top hold the shared steps. novoModelo creates the model each test
 * starts from, linha finds that model's course row in the list grid, criarRAC creates a RAC from
 * the list, worker polls a bulk job until it ends, and valor runs one SQL statement. Tests that
 * change the singleton RACConfiguration restore the earlier value in a finally block, so later
 * tests see it unchanged.
 */
package pt.bratevex.siges.entities.rac;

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
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.startup.DIFSettings;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.rac.config.RACConfiguration;

/**
 * The racnet jobs through the host, as the sample lecturer and staff member. Every test makes its own RAC model:
 * general models of 202526 (the lecturer's year), the only model of institution 1 in 202526 for the upload, and the
 * only model of 202425 for the bulk jobs, so that no test acts on another's rows.
 */
public class RACnetTest {

	/**
	 * Ends with the filter's "=", so callers append the year first and then any further parameters
	 * with "&".
	 */
	private static final String LISTA = "/ListaRACs?codeLectivoFilter=";

	// ------------------------------------------------------------------------------------------------ helpers

	private static Client login(String user) {
		// The sample users log in with their user name as password; any status other than 200
		// fails the test at once.
		Client client = HostTestSupport.client();
		assertEquals(200, client.login(user, user).status);
		return client;
	}

	private static JSONObject ajax(Response response) {
		// The body is the failure message, so a refused request shows the server's answer in the
		// test report.
		assertEquals(200, response.status, response.body);
		return response.json().getJSONObject("ajax");
	}

	/** A new model through the models grid; institution "-1" is the general model. */
	private static long novoModelo(Client staff, String ano, String instituicao, String upload, String descricao) {
		// The arguments are pasted into the JSON text as they are, so they must not contain quotes
		// or backslashes.
		JSONObject answer = ajax(staff.post("/ListarConfiguracoesRac?_ajax=getConfiguracoes&operacao=INSERIR",
				"{\"tableLectivo.codeLectivo\":\"" + ano + "\",\"tableInstituic.codeInstituic\":\"" + instituicao + "\",\"permiteUpload\":\""
						+ upload + "\",\"permiteUploadDocumentos\":\"N\",\"descricao\":\"" + descricao + "\"}"));
		assertTrue(answer.getBoolean("success"), answer.toString());
		// The first result row is the model just inserted.
		JSONObject row = answer.getJSONArray("result").getJSONObject(0);
		// The insert also gives the model a report template; later steps such as copy and export
		// rely on it.
		assertNotNull(row.get("reportTemplateId"));
		return row.getLong("id");
	}

	/** The course grid row of a model (course 100). */
	private static JSONObject linha(Client client, String ano, long modeloId) {
		// Scans the rows in order and returns the first whose MODELO_ID matches; it returns null
		// when none does, and a caller then fails with a NullPointerException on its getString.
		JSONArray rows = ajax(client.get(LISTA + ano + "&_ajax=getCursos")).getJSONArray("result");
		for (int i = 0; i < rows.size(); i++)
			if (rows.getJSONObject(i).getLong("MODELO_ID") == modeloId)
				return rows.getJSONObject(i);
		return null;
	}

	/** Creates the RAC of course 100 in 202526 for a model from the list (criarAction) and returns its id. */
	private static long criarRAC(Client client, long modeloId) {
		// Institution 1, year 202526 and course 100 are fixed here, so this helper only serves
		// models of that year.
		Response r = client.get(LISTA + "202526&criarAction=true&codeInstituicao=1&codeLectivo=202526&codeCurso=100&modeloId=" + modeloId);
		String redirect = r.json().getString("redirect");
		assertTrue(redirect.startsWith("/EdicaoRAC?racId="), r.body);
		// Takes everything after the first '=', e.g. "/EdicaoRAC?racId=57" gives 57, which works
		// only while racId is the redirect's single parameter.
		return Long.parseLong(redirect.substring(redirect.indexOf('=') + 1));
	}

	/** Runs a bulk job of the list until its worker ends. */
	private static JSONObject worker(Client client, String job, String ano) throws InterruptedException {
		JSONObject answer = null;
		// At most 100 polls, 100 ms apart, so a job gets about ten seconds before the test gives
		// up; each poll repeats the same ajax call.
		for (int i = 0; i < 100; i++) {
			answer = ajax(client.get(LISTA + ano + "&_ajax=" + job));
			if (answer.getBoolean("hasEnded"))
				return answer;
			Thread.sleep(100);
		}
		// The message carries the last answer polled, which shows how far the job got.
		throw new AssertionError(job + " did not end: " + answer);
	}

	/** One value read straight from the database. */
	private static Object valor(String sql, Object... params) throws Exception {
		// Opens a new connection for every call, so each statement commits on its own and the host
		// sees the change at once.
		try (Connection c = DriverManager.getConnection(DIFSettings.get(SIGESFactory.URL_KEY), "sa", ""); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			// The kind of statement is chosen by the text prefix, which is case-sensitive:
			// anything not starting with "SELECT" runs as an update and returns its row count.
			if (!sql.startsWith("SELECT"))
				return s.executeUpdate();
			try (ResultSet rs = s.executeQuery()) {
				// Gives the first column of the first row, or null when the query finds no row.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	private static String estado(long racId) throws Exception {
		Object estado = valor("SELECT ESTADO FROM RAC.T_RELATORIO_CURSO WHERE ID = ?", racId);
		// Null means the row is gone, as after a delete.
		return estado == null ? null : estado.toString();
	}

	private static Object documento(long racId) throws Exception {
		return valor("SELECT ID_DOCUMENTO FROM RAC.T_RELATORIO_CURSO WHERE ID = ?", racId);
	}

	private static String textoPDF(byte[] pdf) throws Exception {
		// ISO_8859_1 maps each byte to one char, so the first four bytes are compared exactly
		// against the PDF header.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		// PDF pages are numbered from 1, hence the loop bounds.
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		return text.toString();
	}

	private static String mensagens(Response r) {
		return r.json().getJSONArray("messages").toString();
	}

	// ------------------------------------------------------------------------------------------------ jobs

	/** Start-up, the models grid (insert, update, copy, configure, export, import, delete) and its access. */
	@Test
	public void modelos() throws Exception {
		// An anonymous client: the root answer lists the installed applications and any start-up
		// problems.
		JSONObject root = HostTestSupport.client().get("/").json();
		assertEquals("Rac Net", root.getJSONObject("applications").getString("racnet"));
		String problemas = root.getJSONArray("problems").toString();
		// Neither the application name nor the RAC package may appear among the start-up problems.
		assertFalse(problemas.contains("racnet") || problemas.contains(".rac."), problemas);

		Client staff = login("funcionario");
		long modelo = novoModelo(staff, "202526", "-1", "N", "RAC modelos");

		// The update sends only id and description; the database check below proves it was stored.
		JSONObject alterado = ajax(staff.put("/ListarConfiguracoesRac?_ajax=getConfiguracoes", "{\"id\":\"" + modelo + "\",\"descricao\":\"RAC modelos alterado\"}"));
		assertTrue(alterado.getBoolean("success"), alterado.toString());
		assertEquals("RAC modelos alterado", valor("SELECT DESCRICAO FROM RAC.T_CONFIGURACAO_RELATORIO_CURSO WHERE ID = ?", modelo));

		JSONObject copia = ajax(staff.post("/ListarConfiguracoesRac?_ajax=getConfiguracoes&operacao=COPIAR&configuracaoIdOrigem=" + modelo,
				"{\"tableLectivo.codeLectivo\":\"202526\",\"tableInstituic.codeInstituic\":\"-1\",\"permiteUpload\":\"N\",\"permiteUploadDocumentos\":\"N\",\"descricao\":\"RAC copia\"}"));
		JSONObject linhaCopia = copia.getJSONArray("result").getJSONObject(0);
		long modeloCopia = linhaCopia.getLong("id");
		// The copy gets a report template of its own instead of sharing the source's.
		assertNotEquals(valor("SELECT REPORT_TEMPLATE_ID FROM RAC.T_CONFIGURACAO_RELATORIO_CURSO WHERE ID = ?", modelo), linhaCopia.get("reportTemplateId"));

		// the grid's "Configurar" link opens ConfigurarModeloRac
		String operacoes = linhaCopia.getString("operacoes");
		// Takes the value of the first href attribute: it starts 6 chars after `href="` and ends
		// at the next quote, and the HTML-escaped "&amp;" is turned back into "&".
		String link = operacoes.substring(operacoes.indexOf("href=\"") + 6, operacoes.indexOf('"', operacoes.indexOf("href=\"") + 6)).replace("&amp;", "&");
		assertTrue(link.startsWith("/ConfigurarModeloRac?"), link);
		JSONObject configurar = staff.get(link).json().getJSONObject("results");
		assertEquals(modeloCopia, configurar.getJSONObject("configuracao").getLong("id"));
		assertEquals("2025/2026", configurar.getString("descAnoLectivo"));
		assertEquals("Todas as instituições", configurar.getString("descInstituicao"));

		// The export is the JSON of the model and its report template; its bytes are reused below
		// as the import file.
		Response exportacao = staff.get("/ListarConfiguracoesRac?_document=export&configuracaoId=" + modelo);
		JSONObject json = exportacao.json();
		assertEquals("202526", json.getJSONObject("jsonRAC").getString("codeLectivo"));
		assertEquals(3, json.getJSONObject("jsonReportTemplate").getJSONArray("areas").size());

		// the import form left without its required description is refused
		Object ultimo = valor("SELECT MAX(ID) FROM RAC.T_CONFIGURACAO_RELATORIO_CURSO");
		Response recusada = staff.postMultipart("/ListarConfiguracoesRac?_submit=importConfForm", "importacaoJSON", "modelo.json", exportacao.bytes,
				"codeLectivoImportar=202526", "codeInstituicImportar=-1");
		assertTrue(recusada.json().getJSONObject("errors").containsKey("descricaoimportar"), recusada.body);
		// The refused form must not have inserted any model.
		assertNull(valor("SELECT ID FROM RAC.T_CONFIGURACAO_RELATORIO_CURSO WHERE ID > ?", ultimo));
		Response importada = staff.postMultipart("/ListarConfiguracoesRac?_submit=importConfForm", "importacaoJSON", "modelo.json", exportacao.bytes,
				"codeLectivoImportar=202526", "codeInstituicImportar=-1", "descricaoImportar=RAC importado");
		assertEquals("{}", importada.json().getJSONObject("errors").toString(), importada.body);
		// The imported model is recognised by its year and by having a report template.
		Object modeloImportado = valor("SELECT ID FROM RAC.T_CONFIGURACAO_RELATORIO_CURSO WHERE ID > ? AND CD_LECTIVO = '202526' AND REPORT_TEMPLATE_ID IS NOT NULL", ultimo);
		assertNotNull(modeloImportado);
		assertEquals("RAC importado", valor("SELECT DESCRICAO FROM RAC.T_CONFIGURACAO_RELATORIO_CURSO WHERE ID = ?", modeloImportado));

		// The delete through the older ajax call answers with an empty string.
		assertEquals("", staff.get("/ListarConfiguracoesRac?_ajax=delete&idToDelete=" + modeloImportado).json().getString("ajax"));
		assertTrue(ajax(staff.delete("/ListarConfiguracoesRac?_ajax=getConfiguracoes&id=" + modeloCopia)).getBoolean("success"));
		// The IN query returns null only when neither the imported model nor the copy is left.
		assertNull(valor("SELECT ID FROM RAC.T_CONFIGURACAO_RELATORIO_CURSO WHERE ID IN (?, ?)", modeloImportado, modeloCopia));

		// The lecturer may not open the models grid.
		assertEquals(403, login("docente").get("/ListarConfiguracoesRac").status);
	}

	/** The lecturer's list, creating a RAC, its edit screen and actions, the preview and the home download. */
	@Test
	public void criarEditarPublicar() throws Exception {
		// Staff create the model and the lecturer works on it, so the list shows a row the
		// lecturer can create.
		long modelo = novoModelo(login("funcionario"), "202526", "-1", "N", "RAC edicao");
		Client docente = login("docente");

		Response lista = docente.get(LISTA + "202526");
		assertEquals("rac/listaracs.jsp", lista.json().getString("view"));
		assertTrue(lista.json().getJSONObject("results").containsKey("funcionarioPodeCriar"));
		// The year, institution and course filters each list the expected value first.
		assertEquals("202526", ajax(docente.get(LISTA + "202526&_ajax=anosLectivosFilter")).getJSONArray("result").getJSONObject(0).getString("id"));
		assertEquals("-1", ajax(docente.get(LISTA + "202526&_ajax=getInstituic")).getJSONArray("result").getJSONObject(0).getString("id"));
		assertEquals("100", ajax(docente.get(LISTA + "202526&_ajax=cursosFilter")).getJSONArray("result").getJSONObject(0).getString("id"));

		JSONObject linha = linha(docente, "202526", modelo);
		assertEquals("Não criada", linha.getString("estado"));
		// The row's action is a script call carrying institution, year, course and model, the same
		// values criarRAC sends.
		assertTrue(linha.getString("accao").contains("criar(1,'202526',100," + modelo + ")"), linha.getString("accao"));

		long rac = criarRAC(docente, modelo);
		assertEquals("E", estado(rac));
		// Creating the RAC also creates its report instance.
		assertNotNull(valor("SELECT REPORT_INSTANCE_ID FROM RAC.T_RELATORIO_CURSO WHERE ID = ?", rac));
		assertEquals("Em edição", linha(docente, "202526", modelo).getString("estado"));

		Response edicao = docente.get("/EdicaoRAC?racId=" + rac);
		assertEquals("rac/docente/relatorio/edicaorac.jsp", edicao.json().getString("view"));
		assertEquals("Licenciatura em Gestão", edicao.json().getJSONObject("results").getString("nomeCurso"));

		// the preview renders the three areas of the model's template (templates/rac); 2 of the 3 students of the
		// course's last year graduated: a rate of 66.67%, not 66
		valor("INSERT INTO CSE.T_ALUNOS (CD_CURSO, CD_ALUNO, CD_SITUA_FIN, NR_NOT_FIN) VALUES (100, 2, 3, 14), (100, 3, 3, 12), (100, 4, 1, NULL)");
		// The three students' history rows for 202526, all with the same CD_A_S_CUR value, so the
		// preview counts all three.
		valor("INSERT INTO CSE.T_HISTALUN (ID, CD_LECTIVO, CD_CURSO, CD_ALUNO, CD_A_S_CUR) VALUES (3, '202526', 100, 2, 3), (4, '202526', 100, 3, 3), (5, '202526', 100, 4, 3)");
		// The request carries no racId; it follows the edit screen opened above on the same
		// client.
		String preview = textoPDF(docente.get("/EdicaoRAC?_document=previewrac").bytes);
		assertTrue(preview.contains("Licenciatura em Gestão") && preview.contains("Diplomados") && preview.contains("Sobre os inscritos")
				&& preview.contains("Planos de melhoria"), preview);
		// 2 of 3 is 0.6666..., so "66.666" shows the rate is kept with its decimals.
		assertTrue(preview.contains("66.666"), preview);

		// Validation is refused while the RAC is still in edit, and the state stays "E".
		assertTrue(mensagens(docente.get("/EdicaoRAC?racId=" + rac + "&validar=true")).contains("Não é possível validar a RAC"));
		assertEquals("E", estado(rac));

		// the lecturer may finalise, validate and publish: one step takes the RAC to published, with its three PDFs
		assertEquals("P", docente.get("/EdicaoRAC?racId=" + rac + "&finalizar=true").json().getJSONObject("results").getString("estado"));
		// The published document id is kept to prove the refresh below replaces it.
		Object publicado = documento(rac);
		assertNotNull(publicado);
		assertNotNull(valor("SELECT ID_DOCUMENTO_PRIVADO FROM RAC.T_RELATORIO_CURSO WHERE ID = ?", rac));

		// Refreshing a published RAC stores a new document.
		docente.get("/EdicaoRAC?racId=" + rac + "&atualizar=true");
		assertNotEquals(publicado, documento(rac));

		String home = "/RelatorioAvaliacaoCurso?_document=publicacaoRAC&anoLectivo=202526&codeCurso=100&codInstituic=1&modeloId=" + modelo;
		assertTrue(textoPDF(docente.get(home).bytes).contains("Síntese dos resultados globais do curso"));
		// An anonymous client gets no PDF for the same download.
		assertFalse(HostTestSupport.client().get(home).body.startsWith("%PDF"));

		// Removing the publication takes the RAC back to "E" and clears its document.
		docente.get("/EdicaoRAC?racId=" + rac + "&removerPublicacao=true");
		assertEquals("E", estado(rac));
		assertNull(documento(rac));
	}

	/** The edit lock, and the grid's row actions refused while another user holds it. */
	@Test
	public void bloqueioEAccoesNaGrelha() throws Exception {
		Client staff = login("funcionario");
		long modelo = novoModelo(staff, "202526", "-1", "N", "RAC bloqueio");
		Client docente = login("docente");
		// Opening the edit screen as lecturer takes the edit lock on this RAC.
		long rac = criarRAC(docente, modelo);
		assertEquals("rac/docente/relatorio/edicaorac.jsp", docente.get("/EdicaoRAC?racId=" + rac).json().getString("view"));

		String grelha = LISTA + "202526&_ajax=getCursos";
		// Action "F" on the grid row is refused while the lecturer holds the lock.
		JSONObject bloqueada = ajax(staff.put(grelha, "{\"businessId\":\"" + rac + "\",\"action\":\"F\"}"));
		assertFalse(bloqueada.getBoolean("success"));
		assertEquals("A RAC está a ser editada por outro utilizador.", bloqueada.getString("message"));
		assertEquals("rac/docente/relatorio/avisoRacEmEdicao.jsp", staff.get("/EdicaoRAC?racId=" + rac).json().getString("view"));
		// only the holder may invalidate the lock
		assertEquals("rac/docente/relatorio/avisoRacEmEdicao.jsp", staff.get("/EdicaoRAC?racId=" + rac + "&invalidateLock=true").json().getString("view"));
		assertEquals("E", estado(rac));

		docente.get(LISTA + "202526"); // opening the list frees the lecturer's locks
		// With the lock freed, the same "F" action now takes the RAC to published.
		JSONObject finalizada = ajax(staff.put(grelha, "{\"businessId\":\"" + rac + "\",\"action\":\"F\"}"));
		assertEquals("Publicada", finalizada.getJSONArray("result").getJSONObject(0).getString("estado"), finalizada.toString());
		assertEquals("P", estado(rac));
		// Action "R" takes the published RAC back to "Em edição".
		assertEquals("Em edição", ajax(staff.put(grelha, "{\"businessId\":\"" + rac + "\",\"action\":\"R\"}")).getJSONArray("result").getJSONObject(0)
				.getString("estado"));
		// Action "V" is refused from "E", and the state is unchanged.
		assertFalse(ajax(staff.put(grelha, "{\"businessId\":\"" + rac + "\",\"action\":\"V\"}")).getBoolean("success"));
		assertEquals("E", estado(rac));
		// Action "D" deletes the RAC row, so its state reads as null.
		assertTrue(ajax(staff.put(grelha, "{\"businessId\":\"" + rac + "\",\"action\":\"D\"}")).getBoolean("success"));
		assertNull(estado(rac));
	}

	/** Bulk create, validate, publish and refresh over the grid rows of 202425. */
	@Test
	public void emMassa() throws Exception {
		Client staff = login("funcionario");
		long modelo = novoModelo(staff, "202425", "-1", "N", "RAC em massa");
		staff.get(LISTA + "202425");

		// At least one, because the job creates RACs for every grid row of 202425, not only for
		// this model.
		assertTrue(Integer.parseInt(worker(staff, "criar", "202425").getJSONObject("props").getString("criadas")) >= 1);
		// The RAC the bulk job made for this test's model and course 100.
		Object id = valor("SELECT ID FROM RAC.T_RELATORIO_CURSO WHERE CONFIGURACAO_RC_ID = ? AND CD_CURSO = 100", modelo);
		assertNotNull(id);
		long rac = ((Number) id).longValue();
		assertEquals("E", estado(rac));

		// no sample user stops at "finalised" (each may also validate), so the state is set through the model
		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		// The finally closes the session opened by the model access, even when get or update
		// throws.
		try {
			// The data set is keyed by the id as a string.
			RelatorioCurso relatorio = siges.getRAC().getRelatorioCursoDataSet().get(String.valueOf(rac));
			relatorio.setEstado('F');
			siges.getRAC().getRelatorioCursoDataSet().update(relatorio);
		} finally {
			SIGESFactory.closeSession();
		}

		// Only RACs in "F" are validated, which is why the state was set just above.
		assertTrue(Integer.parseInt(worker(staff, "validaFinalizadas", "202425").getJSONObject("props").getString("validadas")) >= 1);
		assertEquals("V", estado(rac));
		assertTrue(Integer.parseInt(worker(staff, "publicaValidas", "202425").getJSONObject("props").getString("publicadas")) >= 1);
		assertEquals("P", estado(rac));
		Object publicado = documento(rac);
		assertNotNull(publicado);
		// the refresh reads each grid row's year, institution, course and model, and renews the published RAC
		JSONObject atualizacao = worker(staff, "atualizaPublicadas", "202425");
		assertFalse(atualizacao.getBoolean("hasFailed"), atualizacao.toString());
		// Exactly one: the RAC published above is the single published row of 202425.
		assertEquals("1", atualizacao.getJSONObject("props").getString("atualizadas"));
		assertEquals("P", estado(rac));
		// Still published, but with a new document id.
		assertNotEquals(publicado, documento(rac));
	}

	/** A RAC made from an uploaded PDF, then its file replaced; a file that is not a PDF is refused. */
	@Test
	public void carregamentoExterno() throws Exception {
		RACConfiguration configuracao = RACConfiguration.getInstance();
		// The flag lives in a shared singleton, so its earlier value is restored in the finally
		// block.
		Boolean antes = configuracao.getPermiteCarregarRACExternas();
		configuracao.setPermiteCarregarRACExternas(true);
		try {
			Client staff = login("funcionario");
			// A model of institution 1 with upload allowed ("S"), so its grid row offers the
			// external upload action.
			long modelo = novoModelo(staff, "202526", "1", "S", "RAC carregamento");
			assertTrue(linha(staff, "202526", modelo).getString("accao").contains("inserirRACExterna("));

			String carregar = "/ListaRACs?_submit=documentUpload";
			// A .txt file whose bytes do not start with the PDF header.
			Response texto = staff.postMultipart(carregar, "docEntry", "rac.txt", "texto".getBytes(StandardCharsets.UTF_8), "codeLectivoDocumentoUpload=202526",
					"codeInstituicaoDocumentoUpload=1", "codeCursoDocumentoUpload=100", "modeloIdDocumentoUpload=" + modelo);
			assertTrue(mensagens(texto).contains("O ficheiro tem de ser um PDF."), texto.body);

			// The smallest bytes that carry the PDF header and end marker; they are compared as
			// bytes below, never parsed.
			byte[] pdf = "%PDF-1.4\n% RAC carregada\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
			Response carregada = staff.postMultipart(carregar, "docEntry", "rac.pdf", pdf, "codeLectivoDocumentoUpload=202526",
					"codeInstituicaoDocumentoUpload=1", "codeCursoDocumentoUpload=100", "modeloIdDocumentoUpload=" + modelo);
			assertEquals("[]", mensagens(carregada), carregada.body);
			// The only RAC of this model, made by the upload.
			long rac = ((Number) valor("SELECT ID FROM RAC.T_RELATORIO_CURSO WHERE CONFIGURACAO_RC_ID = ?", modelo)).longValue();
			assertEquals("P", estado(rac));
			// An uploaded RAC is published at once and marked as allowing upload.
			assertEquals("S", valor("SELECT PERMITE_UPLOAD FROM RAC.T_RELATORIO_CURSO WHERE ID = ?", rac));
			Object primeiro = documento(rac);

			byte[] novo = "%PDF-1.4\n% RAC substituida\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
			// The replacement names only the RAC id; year, institution, course and model are not
			// sent.
			staff.postMultipart(carregar, "docEntry", "nova.pdf", novo, "IDDocumentoUpload=" + rac);
			assertNotEquals(primeiro, documento(rac));
			Response descarga = staff.get("/RelatorioAvaliacaoCurso?_document=publicacaoRAC&anoLectivo=202526&codeCurso=100&codInstituic=1&modeloId=" + modelo);
			// The public download returns the replacing file byte for byte.
			assertEquals(new String(novo, StandardCharsets.ISO_8859_1), new String(descarga.bytes, StandardCharsets.ISO_8859_1));
		} finally {
			configuracao.setPermiteCarregarRACExternas(antes);
		}
	}

	/** The e-mail settings by state, and the mail that a RAC's change of state sends to staff. */
	@Test
	public void notificacoes() throws Exception {
		RACConfiguration configuracao = RACConfiguration.getInstance();
		String antes = configuracao.getControloEnvioNotificacao();
		// Restored in the finally block, since the setting is shared by all tests.
		configuracao.setControloEnvioNotificacao(RACConfiguration.ENVIA_EMAIL_DESTINATARIO);
		Client staff = login("funcionario");
		String grelha = "/ConfiguracoesRac?_ajax=notificacoesEstado";
		// -1 tells the finally block that the notification row was never found, so nothing is
		// reset.
		long notificacao = -1;
		try {
			// The notification settings row for state "E".
			notificacao = ((Number) valor("SELECT ID FROM RAC.T_NOTIFICACAO_RELATORIO_CURSO WHERE ESTADO = 'E'")).longValue();
			// Turns on the staff mail with a test address and keeps the lecturer's mail off.
			JSONObject nova = ajax(staff.put(grelha, "{\"id\":" + notificacao + ",\"notificarFuncionarios\":\"S\",\"emailFuncionarios\":\"rac.teste@example.org\","
					+ "\"msgFuncionarios\":\"<p>RAC</p>\",\"notificarDocRespCurso\":\"N\"}"));
			// The second update changes only the message; ${curso}, ${anoLetivo} and ${estado}
			// come out as "Licenciatura em Gestão (100)", "2025/2026" and "Em edição" in the mail
			// checked below.
			JSONObject alterada = ajax(staff.put(grelha, "{\"id\":\"" + notificacao + "\",\"msgFuncionarios\":\"<p>RAC de ${curso} em ${anoLetivo}: ${estado}</p>\"}"));
			assertEquals("Em edição", alterada.getJSONArray("result").getJSONObject(0).getString("descricaoCalc"));

			// Creating the RAC puts it in "E", the state whose notification was set up.
			long rac = criarRAC(login("docente"), novoModelo(staff, "202526", "-1", "N", "RAC notificacoes"));
			assertEquals("E", estado(rac));
			// The alerts page is requested before the outbox is read.
			assertEquals(200, staff.get("/_alerts").status);

			boolean enviada = false;
			// Reads every file in the outbox directory; listFiles gives null if that directory is
			// missing.
			for (File mail : new File(DIFSettings.get("dif.outbox.dir")).listFiles()) {
				String texto = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
				// The |= means one matching mail anywhere in the outbox is enough.
				enviada |= texto.contains("To: rac.teste@example.org") && texto.contains("RAC de Licenciatura em Gestão (100) em 2025/2026: Em edição");
			}
			assertTrue(enviada, "no mail to rac.teste@example.org in the outbox");
		} finally {
			configuracao.setControloEnvioNotificacao(antes);
			// Turns the staff mail off again only when the row was found.
			if (notificacao > 0)
				staff.put(grelha, "{\"id\":" + notificacao + ",\"notificarFuncionarios\":\"N\"}");
		}
	}
}
