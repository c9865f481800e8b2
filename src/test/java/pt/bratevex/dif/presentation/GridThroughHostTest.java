/*
 * Drives two application stages over HTTP as the signed-in staff user. A grid gets its rows from
 * REST POST inserts; it is then paged, sorted with the dir parameter and with a JSON sort list,
 * updated by REST PUT and read back, and a combo is read. A bulk worker is seeded with pending
 * rows and polled until it reports its end. Each test opens its own client, so its own session,
 * against the one shared host. Every answer goes through ajax, which asserts HTTP 200 and returns
 * the answer's "ajax" object.
 */
package pt.bratevex.dif.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.RepublicarFuc;

/**
 * A first-commit grid, combo and bulk worker through the host, as the signed-in staff user: ListarConfiguracoesRTC
 * (getConfiguracoes: POST insert, pages, sorts, PUT; getInstituic) and RepublicarFucs (republicarFucs).
 */
public class GridThroughHostTest {

	/**
	 * The total and row-position assertions below rely on this search keeping the grid to the
	 * three GridTest rows this test inserts.
	 */
	private static final String GRID = "/ListarConfiguracoesRTC?_ajax=getConfiguracoes&descricaoSearch=GridTest";

	@Test
	public void gridPagesSortsAndUpdatesThroughTheHost() {
		HostTestSupport.Client c = HostTestSupport.client();
		assertEquals(200, c.login("funcionario", "funcionario").status);

		// rows made by the application's own insert (REST POST, operacao=INSERIR)
		long idB = insert(c, "GridTest B");
		insert(c, "GridTest A");
		insert(c, "GridTest C");

		// Sorted ascending by description the rows are A, B, C: start=0 with limit=2 gives A and B
		// while total stays 3, and start=2 gives only C.
		JSONObject page1 = ajax(c.get(GRID + "&start=0&limit=2&sort=descricao&dir=ASC"));
		assertEquals(3, page1.getInt("total"), page1.toString());
		JSONArray rows = page1.getJSONArray("result");
		assertEquals(2, rows.size());
		JSONObject first = rows.getJSONObject(0);
		assertEquals("GridTest A", first.getString("descricao"));
		// Besides the stored fields, each row carries the joined institution description and
		// calculated columns: an operations link, a checked box for ativo S, and instituicCalc.
		assertTrue(first.containsKey("tableInstituic.descInstituic"), first.toString());
		assertTrue(first.getString("operacoes").contains("<a "), first.toString());
		assertTrue(first.getString("ativoCalc").contains("checked"), first.toString());
		assertTrue(first.containsKey("instituicCalc"), first.toString());

		JSONObject page2 = ajax(c.get(GRID + "&start=2&limit=2&sort=descricao&dir=ASC"));
		assertEquals(1, page2.getJSONArray("result").size());
		assertEquals("GridTest C", page2.getJSONArray("result").getJSONObject(0).getString("descricao"));

		// The same sort sent as a URL-encoded JSON list of property and direction; descending puts
		// C first.
		String sortDesc = URLEncoder.encode("[{\"property\":\"descricao\",\"direction\":\"DESC\"}]", StandardCharsets.UTF_8);
		JSONObject desc = ajax(c.get(GRID + "&limit=10&sort=" + sortDesc));
		assertEquals("GridTest C", desc.getJSONArray("result").getJSONObject(0).getString("descricao"));

		// REST PUT: the built-in update writes the row and answers it with its calculated fields
		JSONObject put = ajax(c.put(GRID + "&id=" + idB, "{\"id\":" + idB + ",\"descricao\":\"GridTest B2\",\"ativo\":\"N\"}"));
		// The PUT answer holds the written row, so ativo N must already show as an unchecked
		// ativoCalc.
		assertTrue(put.getBoolean("success"), put.toString());
		JSONObject changed = put.getJSONArray("result").getJSONObject(0);
		assertEquals("GridTest B2", changed.getString("descricao"));
		assertFalse(changed.getString("ativoCalc").contains("checked"), changed.toString());

		JSONObject after = ajax(c.get(GRID + "&limit=10&sort=descricao&dir=ASC"));
		// B renamed to B2 still sorts between A and C, so it stays at index 1.
		assertEquals("GridTest B2", after.getJSONArray("result").getJSONObject(1).getString("descricao"));

		// a combo
		JSONObject combo = ajax(c.get("/ListarConfiguracoesRTC?_ajax=getInstituic"));
		assertTrue(combo.getBoolean("success"), combo.toString());
		// The combo's first entry has id -1, ahead of the real entries, and the total counts it.
		assertEquals("-1", combo.getJSONArray("result").getJSONObject(0).getString("id"));
		assertTrue(combo.getInt("total") >= 2, combo.toString());
	}

	@Test
	public void bulkWorkerReportsProgressAndItsEnd() throws Exception {
		HostTestSupport.Client c = HostTestSupport.client();
		assertEquals(200, c.login("funcionario", "funcionario").status);

		// Three rows with estado 'N' are written straight into the data set, so the worker has at
		// least three items to handle.
		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		for (int i = 0; i < 3; i++) {
			RepublicarFuc pending = new RepublicarFuc();
			pending.setIdFuc(990000L + i);
			pending.setEstado('N');
			siges.getFUC().getRepublicarFucDataSet().insert(pending);
		}

		// The first call starts the worker; later calls to the same action answer its progress.
		JSONObject started = ajax(c.get("/RepublicarFucs?_ajax=republicarFucs"));
		assertTrue(started.getBoolean("hasStarted"), started.toString());

		JSONObject progress = started;
		// Polls every 100 ms at most 100 times, about 10 s, until hasEnded. If the worker is still
		// running after that, the assertions below fail showing the last progress.
		for (int poll = 0; poll < 100 && !progress.getBoolean("hasEnded"); poll++) {
			Thread.sleep(100);
			progress = ajax(c.get("/RepublicarFucs?_ajax=republicarFucs"));
		}
		assertTrue(progress.getBoolean("hasEnded"), progress.toString());
		assertFalse(progress.getBoolean("hasFailed"), progress.toString());
		// At least 3 because the table may hold rows besides the seeded ones; on a clean end
		// currentCount equals totalCount.
		assertTrue(progress.getInt("totalCount") >= 3, progress.toString());
		assertEquals(progress.getInt("totalCount"), progress.getInt("currentCount"), progress.toString());
	}

	/**
	 * Inserts through the grid's REST POST with operacao=INSERIR and the fields the insert needs,
	 * asserts success and returns the new row's id, which the PUT later targets.
	 */
	private static long insert(HostTestSupport.Client c, String descricao) {
		JSONObject answer = ajax(c.post(GRID + "&operacao=INSERIR", "{\"descricao\":\"" + descricao
				+ "\",\"ativo\":\"S\",\"tableInstituic.codeInstituic\":\"1\",\"dateLimiteEditar\":\"2026-06-30\","
				+ "\"dateLimiteValidar\":\"2026-07-15\",\"dateLimitePublicar\":\"2026-07-31\"}"));
		assertTrue(answer.getBoolean("success"), answer.toString());
		return answer.getJSONArray("result").getJSONObject(0).getLong("id");
	}

	/** The "ajax" part of a stage's answer. */
	private static JSONObject ajax(HostTestSupport.Response r) {
		assertEquals(200, r.status, r.body);
		return r.json().getJSONObject("ajax");
	}
}
