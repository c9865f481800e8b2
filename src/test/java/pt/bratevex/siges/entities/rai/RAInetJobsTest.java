/*
 * Drives the RAI screens over HTTP, through HostTestSupport clients signed in as the staff user,
 * and checks each answer as a JSON page, an ajax payload or PDF bytes. Each test makes its own
 * models with novoModelo and its own reports with criaRAI, so no test depends on another's data or
 * on run order. Two sessions of the same user stand in for concurrent editors when the tests check
 * the edit lock. The rai and estado helpers read and write the stored report through the SIGES
 * instance, closing the session around each access so that screen requests and direct reads see
 * the same rows. Upload sends multipart forms with its own cookie-keeping HttpClient, signed in
 * separately, because a file field needs a raw request body.
 */
package pt.bratevex.siges.entities.rai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.HostTestSupport.Client;
import pt.bratevex.dif.HostTestSupport.Response;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.rai.config.RAIConfiguration;
import pt.bratevex.siges.rai.rules.RAIFlow;
import pt.bratevex.siges.users.FuncionarioUser;

/**
 * The rainet jobs through the host, as the sample staff user, on civil years 2061-2069 (used by no other test).
 */
public class RAInetJobsTest {

	/**
	 * The report grid's ajax endpoint; callers append anoCivilFilter, estadoFilter and
	 * origemFilter to filter rows, or &id= to address one row for PUT and DELETE.
	 */
	private static final String GRID = "/ListaRAIs?_ajax=relatoriosAvaliacaoInstitucionalx";

	@Test
	public void startUpListCreationGridAndModelCombo() {
		// The root page lists the installed applications and the start-up problems; any problem
		// text naming RAI fails the test.
		JSONObject index = HostTestSupport.client().get("/").json();
		assertEquals("Rai Net", index.getJSONObject("applications").getString("rainet"));
		assertFalse(index.getJSONArray("problems").toString().contains("RAI"), index.getJSONArray("problems").toString());

		Client c = staff();
		JSONObject list = page(c.get("/ListaRAIs"));
		assertEquals("rai/funcionario/relatorio/listaRAIs.jsp", list.getString("view"));
		assertTrue(list.getJSONObject("results").getBoolean("funcionarioPodeAtualizar"));

		// One active ("S") and one inactive ("N") model, so the combo check can show that only
		// active models are offered.
		long ativo = novoModelo(c, "RAI teste combo ativo", "S");
		long inativo = novoModelo(c, "RAI teste combo inativo", "N");
		String combo = ajax(c.get("/ListaRAIs?_ajax=configuracoesRAI")).getJSONArray("result").toString();
		// Ids are matched with their quotes so that an id such as 12 cannot match inside 123.
		assertTrue(combo.contains("\"" + ativo + "\""), combo);
		assertFalse(combo.contains("\"" + inativo + "\""), combo);

		long id = criaRAI(c, 2061, ativo);
		// A second create for a year that already has a report redirects to the same id instead of
		// making another.
		assertEquals(id, criaRAI(c, 2061, ativo), "a year with a RAI opens the one it has");
		JSONObject row = linha(c, 2061);
		assertEquals(id, row.getLong("id"));
		assertEquals("Em edição", row.getString("estado"));
		// The new report is neither in state P nor made from a file, so both narrower filters give
		// zero rows.
		assertEquals(0, ajax(c.get(GRID + "&anoCivilFilter=2061&estadoFilter=P")).getInt("total"));
		assertEquals(0, ajax(c.get(GRID + "&anoCivilFilter=2061&origemFilter=FICHEIRO")).getInt("total"));
	}

	@Test
	public void creationFormFromAModelOrAnUploadedPdf() throws Exception {
		Client c = staff();
		long modelo = novoModelo(c, "RAI teste formulario", "S");
		// Creation type C (from a model) without configuracaoRAIIdCriar is refused; the field
		// error key comes back lower-cased.
		JSONObject semModelo = page(c.postForm("/ListaRAIs?_submit=criarRAIForm", "anoCivilCriar=2062&tipoCriacao=C"));
		assertTrue(semModelo.getJSONObject("errors").containsKey("configuracaoraiidcriar"), semModelo.toString());
		page(c.postForm("/ListaRAIs?_submit=criarRAIForm", "anoCivilCriar=2062&tipoCriacao=C&configuracaoRAIIdCriar=" + modelo));
		assertEquals("Em edição", linha(c, 2062).getString("estado"));

		Upload u = new Upload();
		// With fileField null, Upload writes no file part, and type D (from a document) reports
		// the missing file as a field error.
		JSONObject semFicheiro = u.post("/ListaRAIs?_submit=criarRAIForm", Map.of("anoCivilCriar", "2063", "tipoCriacao", "D"), null, null, null);
		assertTrue(semFicheiro.getJSONObject("errors").containsKey("docentrycriar"), semFicheiro.toString());
		// A non-PDF file is refused with a page message rather than a field error.
		JSONObject texto = u.post("/ListaRAIs?_submit=criarRAIForm", Map.of("anoCivilCriar", "2063", "tipoCriacao", "D"), "docEntryCriar",
				"rai.txt", "texto".getBytes(StandardCharsets.UTF_8));
		assertEquals("O ficheiro tem de ser um PDF.", texto.getJSONArray("messages").getJSONObject(0).getString("message"));
		byte[] pdf = pdf("RAI 2063 carregada");
		u.post("/ListaRAIs?_submit=criarRAIForm", Map.of("anoCivilCriar", "2063", "tipoCriacao", "D"), "docEntryCriar", "rai2063.pdf", pdf);
		// An uploaded PDF goes straight to Publicada, without the edition states.
		assertEquals("Publicada", linha(c, 2063).getString("estado"));
		assertEquals(1, ajax(c.get(GRID + "&anoCivilFilter=2063&origemFilter=FICHEIRO")).getInt("total"));

		Response download = c.get("/RelatorioAvaliacaoInstitucional?anoCivil=2063&_document=publicacaoRAI");
		assertEquals("application/pdf", download.contentType);
		// The public download serves exactly the bytes that were uploaded.
		assertArrayEquals(pdf, download.bytes);
	}

	@Test
	public void editLockAndTheSixActions() throws Exception {
		Client a = staff();
		long id = criaRAI(a, 2064, novoModelo(a, "RAI teste edicao", "S"));
		String edicao = "/EdicaoRAI?raiId=" + id;
		assertEquals("rai/funcionario/relatorio/edicaoRAI.jsp", page(a.get(edicao)).getString("view"));

		Client b = staff();
		// Clients a and b are two sessions of the same user: while a holds the lock, b gets the
		// warning page; invalidateLock moves the lock to b, and then a gets the warning.
		assertEquals("rai/funcionario/relatorio/avisoRAIEmEdicao.jsp", page(b.get(edicao)).getString("view"));
		assertEquals("rai/funcionario/relatorio/edicaoRAI.jsp", page(b.get(edicao + "&invalidateLock=true")).getString("view"));
		assertEquals("rai/funcionario/relatorio/avisoRAIEmEdicao.jsp", page(a.get(edicao)).getString("view"));

		// Publishing from state E is refused and the state stays E.
		JSONObject publicar = page(b.get(edicao + "&publicar=true"));
		assertEquals("O estado da RAI não permite a publicação.", mensagem(publicar));
		assertEquals("E", estado(publicar));
		// this user may finalise, validate and publish: finalising runs the whole chain
		JSONObject finalizar = page(b.get(edicao + "&finalizar=true"));
		assertEquals("A RAI foi finalizada e está em validação.", mensagem(finalizar));
		assertEquals("P", estado(finalizar));
		// The document id is kept so the refresh below can be shown to store a new PDF.
		Long documento = rai(id).getIdDocumento();
		assertFalse(page(b.get(edicao + "&atualizar=true")).getJSONArray("messages").toString().contains("error"));
		assertNotEquals(documento, rai(id).getIdDocumento(), "refreshing writes new PDFs");
		// Removing the publication takes the report back to E.
		assertEquals("E", estado(page(b.get(edicao + "&removerPublicacao=true"))));

		// Forcing F lets validar be tried; the user's rights carry the validated report on to P,
		// as the next assertion shows.
		estado(id, 'F');
		assertEquals("A RAI foi validada.", mensagem(page(b.get(edicao + "&validar=true"))));
		assertEquals('P', rai(id).getEstado());
		estado(id, 'V');
		// The reason is sent URL-encoded and stored decoded, as "Falta a conclusao".
		assertEquals("A RAI foi invalidada.", mensagem(page(b.get(edicao + "&invalidar=true&razaoInvalidacao=Falta%20a%20conclusao"))));
		assertEquals('E', rai(id).getEstado());
		assertEquals("Falta a conclusao", rai(id).getRazaoInvalidacao());
		// From E, after the invalidation, a second invalidation is refused.
		assertEquals("O estado da RAI não permite a invalidação.", mensagem(page(b.get(edicao + "&invalidar=true"))));

		// opening the list frees the user's own locks of this session only
		page(a.get("/ListaRAIs"));
		// a's visit to the list left b's lock in place.
		assertEquals("rai/funcionario/relatorio/avisoRAIEmEdicao.jsp", page(a.get(edicao)).getString("view"));
		page(b.get("/ListaRAIs"));
		assertEquals("rai/funcionario/relatorio/edicaoRAI.jsp", page(a.get(edicao)).getString("view"));
	}

	@Test
	public void gridRowActionsHonourTheLock() {
		Client a = staff();
		long id = criaRAI(a, 2065, novoModelo(a, "RAI teste grelha", "S"));
		page(a.get("/EdicaoRAI?raiId=" + id));
		Client b = staff();
		// b's grid PUT is refused while a's session holds the edit lock.
		JSONObject bloqueada = ajax(b.put(GRID + "&id=" + id, acao(id, "F")));
		assertFalse(bloqueada.getBoolean("success"));
		assertEquals("A RAI está aberta para edição noutra sessão.", bloqueada.getString("message"));

		// The lock holder's own finalise succeeds and the chain ends in Publicada.
		assertEquals("Publicada", resultado(a.put(GRID + "&id=" + id, acao(id, "F"))).getString("estado"));
		JSONObject invalida = ajax(a.put(GRID + "&id=" + id, acao(id, "I")));
		assertFalse(invalida.getBoolean("success"));
		// Invalidating a published report fails on the state rule, and the rule's message is
		// passed through as it is.
		assertEquals("netpa.RAI.canInvalidarRAIObj: The condition rule was invalid [STATUS_INVALIDO]", invalida.getString("message"));
		assertEquals("Em edição", resultado(a.put(GRID + "&id=" + id, acao(id, "R"))).getString("estado"));

		// The delete by b succeeds and the year's grid is empty afterwards.
		assertTrue(ajax(b.delete(GRID + "&id=" + id)).getBoolean("success"));
		assertEquals(0, ajax(a.get(GRID + "&anoCivilFilter=2065")).getInt("total"));
	}

	@Test
	public void bulkRefreshOfPublishedReports() throws Exception {
		Client c = staff();
		long id = criaRAI(c, 2066, novoModelo(c, "RAI teste atualizar", "S"));
		assertEquals("Publicada", resultado(c.put(GRID + "&id=" + id, acao(id, "F"))).getString("estado"));
		Long documento = rai(id).getIdDocumento();

		// The first call starts the bulk refresh for the year; the same call, repeated, returns
		// the progress.
		JSONObject progresso = ajax(c.get("/ListaRAIs?_ajax=atualizaPublicadas&anoCivilFilter=2066"));
		// Polls at most 100 times with 100 ms between calls, so the job gets about 10 seconds
		// before the assertion fails.
		for (int i = 0; i < 100 && !progresso.getBoolean("hasEnded"); i++) {
			Thread.sleep(100);
			progresso = ajax(c.get("/ListaRAIs?_ajax=atualizaPublicadas&anoCivilFilter=2066"));
		}
		assertTrue(progresso.getBoolean("hasEnded"), progresso.toString());
		// Progress counters come back as strings: one report refreshed out of one.
		assertEquals("1", progresso.getJSONObject("props").getString("atualizadas"));
		assertEquals("1", progresso.getJSONObject("props").getString("total"));
		// A new document id shows the published PDF was rewritten.
		assertNotEquals(documento, rai(id).getIdDocumento());
	}

	@Test
	public void importedModelExportConfigurePreviewAndDownload() throws Exception {
		Client c = staff();
		// A model with two mandatory areas: a FreeMarker area that prints ${ano_civil}, and an
		// HTML area with empty content.
		String modelo = "{\"jsonRAI\":{},\"jsonReportTemplate\":{\"areas\":["
				+ "{\"title\":\"Dados\",\"type\":\"FREEMARKER\",\"content\":\"<p>Ano civil ${ano_civil}</p>\",\"mandatory\":true},"
				+ "{\"title\":\"Conclusões\",\"type\":\"HTML\",\"content\":\"\",\"mandatory\":true}]}}";
		JSONObject importado = new Upload().post("/ListarConfiguracoesRAI?_submit=importConfForm", Map.of("descricaoImportar", "RAI teste importado"),
				"importacaoJSON", "modelo.json", modelo.getBytes(StandardCharsets.UTF_8));
		// An empty errors object means the import form passed validation.
		assertEquals("{}", importado.getJSONObject("errors").toString());
		JSONObject linhaModelo = ajax(c.get("/ListarConfiguracoesRAI?_ajax=getConfiguracoes&descricaoSearch=RAI%20teste%20importado"))
			.getJSONArray("result").getJSONObject(0);
		assertEquals("N", linhaModelo.getString("ativo"), "an imported model starts inactive");
		long modeloId = linhaModelo.getLong("id");

		Response export = c.get("/ListarConfiguracoesRAI?_document=export&configuracaoId=" + modeloId);
		JSONArray areas = JSONObject.fromObject(export.body).getJSONObject("jsonReportTemplate").getJSONArray("areas");
		// The export returns the template area content unchanged, placeholder included.
		assertEquals("<p>Ano civil ${ano_civil}</p>", areas.getJSONObject(0).getString("content"));
		JSONObject configuracao = page(c.get("/ConfigurarModeloRAI?configuracaoId=" + modeloId)).getJSONObject("results").getJSONObject("configuracao");
		assertEquals("RAI teste importado", configuracao.getString("descricao"));

		// The form takes the model id directly, so a report is made from the imported model even
		// while it is inactive.
		page(c.postForm("/ListaRAIs?_submit=criarRAIForm", "anoCivilCriar=2067&tipoCriacao=C&configuracaoRAIIdCriar=" + modeloId));
		long id = linha(c, 2067).getLong("id");
		JSONObject finalizar = page(c.get("/EdicaoRAI?raiId=" + id + "&finalizar=true"));
		// Finalising stops in E because the mandatory Conclusões area is empty; the message names
		// the area in brackets.
		assertEquals("E", estado(finalizar));
		assertTrue(mensagem(finalizar).contains("[Conclusões]"), finalizar.toString());

		// the report context fills the FreeMarker area with the report's own row
		Response preview = c.get("/EdicaoRAI?raiId=" + id + "&_document=previewRAI");
		assertEquals("application/pdf", preview.contentType);
		assertTrue(text(preview.bytes).contains("Ano civil 2067"), text(preview.bytes));
		// The home download answers a PDF for 2067 while that report is still in edition (state
		// E), and the PDF shows the filled area.
		Response home = c.get("/RelatorioAvaliacaoInstitucional?anoCivil=2067&_document=publicacaoRAI");
		assertTrue(text(home.bytes).contains("Ano civil 2067"));
		// Without a signed-in user the same URL answers JSON rather than a PDF.
		assertEquals("application/json; charset=UTF-8",
				HostTestSupport.client().get("/RelatorioAvaliacaoInstitucional?anoCivil=2067&_document=publicacaoRAI").contentType,
				"an anonymous user gets no document");
		Response semRAI = c.get("/RelatorioAvaliacaoInstitucional?anoCivil=2060&_document=publicacaoRAI");
		// Year 2060 has no report, so the download answers the RAIException as JSON.
		assertEquals("pt.bratevex.siges.rai.rules.utils.RAIException", semRAI.json().getString("exception"));
	}

	@Test
	public void modelsInsertCopyUpdateAndDelete() throws Exception {
		Client c = staff();
		String grid = "/ListarConfiguracoesRAI?_ajax=getConfiguracoes&descricaoSearch=RAI%20teste%20modelos";
		JSONObject listagem = page(c.get(grid));
		// The grid URL without _ajax state also renders the listing page, whose errors object must
		// be empty.
		assertEquals("{}", listagem.getJSONObject("errors").toString(), "@Init clears the creation form's errors");
		long origem = novoModelo(c, "RAI teste modelos origem", "S");
		// COPIAR makes a new model from configuracaoIdOrigem with the given description and flags.
		JSONObject copia = resultado(c.post(grid + "&operacao=COPIAR&configuracaoIdOrigem=" + origem,
				"{\"descricao\":\"RAI teste modelos copia\",\"ativo\":\"S\",\"dateLimiteEditar\":\"2066-06-30\"}"));
		long copiaId = copia.getLong("id");
		assertEquals("RAI teste modelos copia", copia.getString("descricao"));
		// The copy is read straight from the dataset, where permiteUploadDocumentos is "N".
		assertEquals("N", siges().getRAI().getConfiguracaoRaiDataSet().get("" + copiaId).getPermiteUploadDocumentos());
		assertEquals("RAI teste modelos copia 2", resultado(c.put(grid + "&id=" + copiaId,
				"{\"id\":" + copiaId + ",\"descricao\":\"RAI teste modelos copia 2\"}")).getString("descricao"));

		// The delete action answers an empty ajax string when the model was removed.
		assertEquals("", page(c.get("/ListarConfiguracoesRAI?_ajax=delete&idToDelete=" + copiaId)).getString("ajax"));
		// a model that a report uses is not deleted: the answer is the error
		criaRAI(c, 2068, origem);
		// With report 2068 made from it, the origin model's delete answers a non-empty message.
		assertNotEquals("", page(c.get("/ListarConfiguracoesRAI?_ajax=delete&idToDelete=" + origem)).getString("ajax"));
		JSONObject restantes = ajax(c.get(grid));
		// The search "RAI teste modelos" matches both "origem" and "copia"; with the copy deleted,
		// only the origin is left.
		assertEquals(1, restantes.getInt("total"), restantes.toString());
		assertEquals(origem, restantes.getJSONArray("result").getJSONObject(0).getLong("id"));
	}

	@Test
	public void emailSettingsAndTheStateChangeAlert() throws Exception {
		Client c = staff();
		// Staff notification turned on with no est_emailsFuncionarios is refused with a field
		// error on that key.
		JSONObject obrigatorios = page(c.postForm("/ConfiguracoesRAI?_submit=estadosDetArea",
				"est_notificarFuncionario=S&est_notificarRespCurso=N&est_notificarRespUC=N&est_emailcorpoRespCurso=x&est_emailcorpoRespUC=y"));
		assertTrue(obrigatorios.getJSONObject("errors").containsKey("est_emailsfuncionarios"), obrigatorios.toString());

		String grid = "/ConfiguracoesRAI?_ajax=notificacoesEstado";
		// The notification row for state E, read from the dataset, is the one the grid PUT edits.
		long notificacao = siges().getRAI().getNotificacaoRaiDataSet().query().equals("estado", "E").singleValue().getId();
		// The FreeMarker message uses ${relatorio.anoCivil} and ${estado}, which render as "RAI
		// 2069: Em edição" for the report made below.
		JSONObject nova = resultado(c.put(grid, "{\"id\":" + notificacao + ",\"notificarFuncionarios\":\"S\",\"emailFuncionarios\":\"x@example.org\","
				+ "\"msgFuncionarios\":\"<p>RAI ${relatorio.anoCivil}: ${estado}</p>\"}"));
		assertEquals("Em edição", nova.getString("descricaoCalc"));
		resultado(c.put(grid + "&id=" + nova.getLong("id"), "{\"id\":" + nova.getLong("id") + ",\"emailFuncionarios\":\"rai-teste@example.org\"}"));

		RAIConfiguration configuracao = RAIConfiguration.getInstance();
		String antes = configuracao.getControloEnvioNotificacao();
		// Mail is switched to be sent to the recipients for this test only; the finally block
		// restores the previous mode and turns the notification off, so other tests send no mail.
		configuracao.setControloEnvioNotificacao(RAIConfiguration.ENVIA_EMAIL_DESTINATARIO);
		try {
			criaRAI(c, 2069, novoModelo(c, "RAI teste alerta", "S"));
			// /_alerts is requested after the report is created, before the outbox is read.
			c.get("/_alerts");
		}
		finally {
			configuracao.setControloEnvioNotificacao(antes);
			c.put(grid, "{\"id\":" + notificacao + ",\"notificarFuncionarios\":\"N\"}");
		}
		boolean enviado = false;
		for (File f : new File(System.getProperty("dif.outbox.dir")).listFiles()) {
			String mail = Files.readString(f.toPath());
			// One matching file in the outbox is enough: the recipient header and the rendered
			// text must both appear in it.
			enviado |= mail.contains("To: rai-teste@example.org") && mail.contains("RAI 2069: Em edição");
		}
		assertTrue(enviado);
	}

	@Test
	public void flowReplacesAnUploadedReport() throws Exception {
		new Upload().post("/ListaRAIs?_submit=criarRAIForm", Map.of("anoCivilCriar", "2070", "tipoCriacao", "D"), "docEntryCriar", "a.pdf", pdf("antes"));
		long id = linha(staff(), 2070).getLong("id");
		// The flow is driven directly with users built by funcionario(code), so the rule check is
		// made for that code.
		RAIFlow flow = RAIFlow.getInstance(siges());

		FlowActionResult<RelatorioAvaInst> recusada = flow.modificarRAIUploadExterno(funcionario(399L), id, documento(pdf("x")));
		assertEquals(FlowActionResults.FAILED, recusada.getResult());
		// Staff code 399 fails the canModificarRAIUploadExterno condition, and the flow answers
		// FAILED with the rule message.
		assertEquals("netpa.RAI.canModificarRAIUploadExterno: The condition rule was invalid [false]", recusada.getException().getMessage());

		byte[] novo = pdf("depois");
		FlowActionResult<RelatorioAvaInst> feita = flow.modificarRAIUploadExterno(funcionario(201L), id, documento(novo));
		assertEquals(FlowActionResults.SUCCESS, feita.getResult(), String.valueOf(feita.getException()));
		// After the replacement, the public download serves the new file's bytes.
		assertArrayEquals(novo, staff().get("/RelatorioAvaliacaoInstitucional?anoCivil=2070&_document=publicacaoRAI").bytes);
	}

	// ------------------------------------------------------------------ helpers

	private static Client staff() {
		Client c = HostTestSupport.client();
		// Signing in must answer 200 or the test fails at once.
		assertEquals(200, c.login("funcionario", "funcionario").status);
		return c;
	}

	private static JSONObject page(Response r) {
		// The body is the failure message, so a server error shows its text.
		assertEquals(200, r.status, r.body);
		return r.json();
	}

	private static JSONObject ajax(Response r) {
		return page(r).getJSONObject("ajax");
	}

	/** The first row of a successful REST answer. */
	private static JSONObject resultado(Response r) {
		JSONObject answer = ajax(r);
		// Fails unless success is true, and shows the whole answer.
		assertTrue(answer.getBoolean("success"), answer.toString());
		return answer.getJSONArray("result").getJSONObject(0);
	}

	private static String mensagem(JSONObject page) {
		// The page's first message; other messages are ignored.
		return page.getJSONArray("messages").getJSONObject(0).getString("message");
	}

	private static String estado(JSONObject page) {
		return page.getJSONObject("results").getString("estado");
	}

	/**
	 * Body of a grid row action; for example acao(5, "F") gives
	 * {"id":5,"businessId":"5","action":"F","reason":"teste"}, with the id sent again as a string
	 * in businessId.
	 */
	private static String acao(long id, String action) {
		return "{\"id\":" + id + ",\"businessId\":\"" + id + "\",\"action\":\"" + action + "\",\"reason\":\"teste\"}";
	}

	private static long novoModelo(Client c, String descricao, String ativo) {
		// POSTs operacao=INSERIR with the three deadlines and returns the new model's id from the
		// first result row.
		return resultado(c.post("/ListarConfiguracoesRAI?_ajax=getConfiguracoes&operacao=INSERIR", "{\"descricao\":\"" + descricao + "\",\"ativo\":\""
				+ ativo + "\",\"dateLimiteEditar\":\"2070-06-30\",\"dateLimiteValidar\":\"2070-07-15\",\"dateLimitePublicar\":\"2070-07-31\"}")).getLong("id");
	}

	/** Creates (or opens) the year's RAI from the list, as the "create" link does: the id it redirects to. */
	private static long criaRAI(Client c, int ano, long modelo) {
		// The redirect carries the id after the only '=': for "/EdicaoRAI?RAIId=42", indexOf('=')
		// finds the '=' of RAIId and the substring gives 42.
		String redirect = page(c.get("/ListaRAIs?criarAction=true&anoCivil=" + ano + "&modeloId=" + modelo)).getString("redirect");
		assertTrue(redirect.startsWith("/EdicaoRAI?RAIId="), redirect);
		return Long.parseLong(redirect.substring(redirect.indexOf('=') + 1));
	}

	private static JSONObject linha(Client c, int ano) {
		JSONObject grid = ajax(c.get(GRID + "&anoCivilFilter=" + ano + "&estadoFilter=TODOS&origemFilter=TODAS"));
		assertEquals(1, grid.getInt("total"), grid.toString());
		return grid.getJSONArray("result").getJSONObject(0);
	}

	private static ISIGESInstance siges() throws Exception {
		return DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
	}

	/** The report as stored now. */
	private static RelatorioAvaInst rai(long id) throws Exception {
		// Closing the session first makes the read below go to a new session, so it sees changes
		// made by the screens.
		SIGESFactory.closeSession();
		return siges().getRAI().getRelatorioAvaInstDataSet().get(String.valueOf(id));
	}

	/** Puts the report in a state that this user's screens pass through at once (its rights chain them). */
	private static char estado(long id, char estado) throws Exception {
		RelatorioAvaInst r = rai(id);
		r.setEstado(estado);
		// Writes the state directly, bypassing the flow rules, then closes the session so later
		// requests and reads see it.
		siges().getRAI().getRelatorioAvaInstDataSet().update(r);
		SIGESFactory.closeSession();
		return estado;
	}

	private static byte[] pdf(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document d = new Document();
		PdfWriter.getInstance(d, out);
		d.open();
		d.add(new Paragraph(text));
		// Closing the document finishes the PDF in out before the bytes are taken.
		d.close();
		return out.toByteArray();
	}

	private static String text(byte[] pdf) throws Exception {
		// Text of page 1 only, which holds all that pdf() writes.
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
	}

	private static DocumentRepositoryEntry documento(byte[] bytes) {
		DocumentRepositoryEntry d = new DocumentRepositoryEntry();
		d.setName("rai.pdf");
		d.setFileName("rai.pdf");
		// The upload flow is given "pdf" as the MIME type.
		d.setMimeType("pdf");
		d.setBytes(bytes);
		return d;
	}

	/** A staff member as the rules see him (no screen reaches modificarRAIUploadExterno). */
	private static FuncionarioUser funcionario(long code) {
		// The user answers codeFuncionario with the given code, belongs only to the gestaoRAI
		// group, and answers null for every other attribute.
		return new FuncionarioUser(new IDIFUser() {

			public String getID() {
				return "funcionario" + code;
			}

			public String getName() {
				return "Funcionário " + code;
			}

			public Object getAttribute(String key) {
				return "codeFuncionario".equals(key) ? Long.valueOf(code) : null;
			}

			public boolean isInGroup(String groupId) {
				return "gestaoRAI".equals(groupId);
			}
		});
	}

	/** A browser form with a file (multipart), signed in as the staff user. */
	private static final class Upload {

		/**
		 * The CookieManager keeps the session cookie from the login so later posts run as the
		 * signed-in user.
		 */
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		Upload() throws Exception {
			// Signs in with a GET carrying the user and password in the query, as the other
			// clients do.
			send(HttpRequest.newBuilder(URI.create(HostTestSupport.baseUrl() + "/login?user=funcionario&password=funcionario")).GET());
		}

		JSONObject post(String path, Map<String, String> fields, String fileField, String fileName, byte[] bytes) throws Exception {
			// A fixed boundary, so no field value or file content may contain it.
			String boundary = "----raiteste";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Each field is one part: boundary line, Content-Disposition header, blank line,
			// value, CRLF.
			for (Map.Entry<String, String> f : fields.entrySet())
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
			if (fileField != null) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				body.write(bytes);
				body.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// The closing boundary has the trailing "--" that ends the multipart body.
			body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send(HttpRequest.newBuilder(URI.create(HostTestSupport.baseUrl() + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
		}

		private JSONObject send(HttpRequest.Builder request) throws Exception {
			HttpResponse<String> r = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
			// A non-200 answer fails with the response body as message; otherwise the body is
			// parsed as JSON.
			assertEquals(200, r.statusCode(), r.body());
			return JSONObject.fromObject(r.body());
		}
	}
}
