/*
 * Integration tests for schedulings on the deployed server. They use two versions uploaded once
 * for the class and create new nodes under the root in each test. Helpers build the requests:
 * schedule posts one Update, and filter posts a filtered, paged and ordered query. latest takes
 * the first matching row of a description filter, so it relies on that list coming newest first.
 * Results are compared as comma-joined descriptions or as status texts read back by uuid. The last
 * test acts as an agent through NetClient: it pulls its schedulings, downloads the package,
 * reports success and then finds nothing left to pull.
 */
package com.belrelia.updater.web;

import static com.belrelia.updater.web.WebAdmin.JSON;
import static com.belrelia.updater.web.WebAdmin.URL;
import static com.belrelia.updater.web.WebAdmin.get;
import static com.belrelia.updater.web.WebAdmin.node;
import static com.belrelia.updater.web.WebAdmin.ok;
import static com.belrelia.updater.web.WebAdmin.post;
import static com.belrelia.updater.web.WebAdmin.uploaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.belrelia.updater.communication.rest.NetClient;
import com.belrelia.updater.communication.rest.model.NewPackageResponse;
import com.belrelia.updater.communication.rest.model.Scheduling;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Schedulings (/sch, /schNew): creating, cancelling and finishing them, the filtered and paged
 * lists, the chart data and the pull of the Oracle-Forms agents (001 NetClient).
 */
public class SchedulesIT {

	/**
	 * Versions 3.0.0 and 3.1.0 of one product, shared by every test; some tests upload higher
	 * versions of their own.
	 */
	private static JsonNode v300;
	private static JsonNode v310;
	private static JsonNode product;

	@BeforeClass
	public static void packages() throws Exception {
		v300 = uploaded("SchIT", "Retaguarda", "3.0.0");
		v310 = uploaded("SchIT", "Retaguarda", "3.1.0");
		// Both versions belong to the same product, taken here from the first one.
		product = v300.get("applicationId");
	}

	/** POST /sch of a new Update of version for node, as the schedule screen sends it. */
	private static WebAdmin.Reply schedule(JsonNode node, JsonNode version) throws Exception {
		// The @class field picks the Update subtype when the server reads the scheduling.
		ObjectNode s = JSON.createObjectNode();
		s.put("@class", "com.belrelia.updater.domain.Update");
		s.set("application", node);
		s.set("uploadedVersion", version);
		return post("/sch", s);
	}

	/** POST /sch/filter with comFiltro, the filter and ordering given as key/value pairs. */
	private static JsonNode filter(boolean union, int page, int size, String[] filter, String... order)
			throws Exception {
		ObjectNode dto = JSON.createObjectNode();
		// comFiltro turns filtering on, comUnion ORs the filters instead of requiring all of them,
		// and pages count from 1.
		dto.put("comFiltro", true).put("comUnion", union).put("pagina", page).put("tamanhoPagina", size);
		// Both arrays alternate key and value, so f("status", "NEW") yields filtro {status: NEW};
		// an odd length makes the last key read past the end of the array. with creates the object
		// the first time it is used.
		for (int i = 0; i < filter.length; i += 2) {
			dto.with("filtro").put(filter[i], filter[i + 1]);
		}
		for (int i = 0; i < order.length; i += 2) {
			dto.with("ordenacao").put(order[i], order[i + 1]);
		}
		return ok(post("/sch/filter", dto));
	}

	private static String[] f(String... keysAndValues) {
		return keysAndValues;
	}

	/** Newest scheduling of node. */
	private static JsonNode latest(JsonNode node) throws Exception {
		// Filters by the node's description with a page of 50 and keeps the first row whose node
		// uuid matches, since a description filter can also match other nodes; throws
		// AssertionError when no row does.
		JsonNode result = filter(false, 1, 50, f("atualizador", node.get("description").asText())).path("result");
		for (JsonNode s : result) {
			if (s.path("application").path("uuid").equals(node.get("uuid"))) {
				return s;
			}
		}
		throw new AssertionError("no scheduling for " + node);
	}

	private static String descriptions(JsonNode result) {
		StringBuilder s = new StringBuilder();
		for (JsonNode r : result.path("result")) {
			// Joins node descriptions with commas in result order, so comparing the string also
			// checks the order.
			s.append(s.length() == 0 ? "" : ",").append(r.path("application").path("description").asText());
		}
		return s.toString();
	}

	private static String status(JsonNode scheduling) throws Exception {
		// Reads the status afresh from /sch/{id} instead of from the row passed in.
		return ok(get("/sch/" + scheduling.get("uuid").asLong())).path("status").asText();
	}

	@Test
	public void scheduleOneUpdate() throws Exception {
		JsonNode store = node("sch-one-store", "127.0.0.31", 4331, 1, product);
		JsonNode pdv = node("sch-one-pdv", "127.0.0.32", 4332, store.get("uuid").asLong(), product);
		// One minute of slack covers clock differences between the test and the server.
		long before = System.currentTimeMillis() - 60000;
		assertEquals("Agendamento salvo com sucesso.", ok(schedule(pdv, v300)).path("message").asText());

		JsonNode read = ok(get("/sch/" + latest(pdv).get("uuid").asLong()));
		assertEquals("com.belrelia.updater.domain.Update", read.path("@class").asText());
		assertEquals("NEW", read.path("status").asText());
		assertEquals(v300.get("uuid"), read.path("uploadedVersion").path("uuid"));
		assertTrue(read.path("scheduleDate").asLong() >= before);
		// No agent answers: the update message waits in the queue for the node under the root.
		File queue = new File(System.getProperty("updater.deployments", "."), "../../messaging/out/127_0_0_31#4331");
		assertTrue(queue.getPath(), queue.isDirectory());

		// A second Update of the same version for the same node, while the first is still open, is
		// refused with 500.
		WebAdmin.Reply again = schedule(pdv, v300);
		assertEquals(500, again.status);
		assertTrue(again.text(), again.json().path("message").asText().contains("Existe Agendamento em andamento"));
	}

	@Test
	public void scheduleManyNodes() throws Exception {
		JsonNode a = node("sch-many-a", "127.0.0.33", 4333, 1, product);
		JsonNode b = node("sch-many-b", "127.0.0.34", 4334, 1, product);
		ObjectNode batch = JSON.createObjectNode();
		// /sch/create takes a version uuid and a list of node uuids, and reports one message per
		// node in list order.
		batch.put("uploadedVersion", v310.get("uuid").asLong());
		batch.putArray("applicationID").add(a.get("uuid").asLong()).add(b.get("uuid").asLong());
		JsonNode report = ok(post("/sch/create", batch));
		assertEquals("[\"Agendamento para sch-many-a salvo com sucesso.\",\"Agendamento para sch-many-b salvo com sucesso.\"]",
				report.path("messages").toString());
		assertEquals("3.1.0", latest(a).path("uploadedVersion").path("version").asText());
		assertEquals("NEW", latest(b).path("status").asText());

		// The batch stops at the first refusal: b already has this version open.
		batch.putArray("applicationID").add(b.get("uuid").asLong()).add(a.get("uuid").asLong());
		assertEquals(1, ok(post("/sch/create", batch)).path("messages").size());
	}

	@Test
	public void cancelCompleteAndFail() throws Exception {
		JsonNode pdv = node("sch-life", "127.0.0.35", 4335, 1, product);
		ok(schedule(pdv, v300));
		JsonNode first = latest(pdv);
		// Cancelling lets the node be scheduled again. Completing sets SUCCESS and makes 3.1.0 the
		// node's current version, which is why 3.0.0 is refused afterwards.
		ok(post("/sch/cancel/" + first.get("uuid").asLong(), Collections.emptyMap()));
		assertEquals("CANCELLED", status(first));

		ok(schedule(pdv, v310));
		JsonNode second = latest(pdv);
		ok(post("/sch/complete/" + second.get("uuid").asLong(), Collections.emptyMap()));
		assertEquals("SUCCESS", status(second));

		// A version below the last one installed is refused.
		WebAdmin.Reply older = schedule(pdv, v300);
		assertEquals(500, older.status);
		assertTrue(older.text(), older.json().path("message").asText().contains("deve ser maior ou igual a atual"));

		// 3.1.0 is accepted again because it equals the current version; completeError sets ERROR.
		ok(schedule(pdv, v310));
		JsonNode third = latest(pdv);
		ok(post("/sch/completeError/" + third.get("uuid").asLong(), Collections.emptyMap()));
		assertEquals("ERROR", status(third));
	}

	@Test
	public void filterAndPaging() throws Exception {
		JsonNode v320 = uploaded("SchIT", "Retaguarda", "3.2.0");
		JsonNode one = node("sch-flt-one", "127.0.0.36", 4336, 1, product);
		JsonNode two = node("sch-flt-two", "127.0.0.37", 4337, 1, product);
		JsonNode three = node("sch-flt-three", "127.0.0.38", 4338, 1, product);
		ok(schedule(one, v300));
		ok(schedule(two, v320));
		ok(schedule(three, v300));
		ok(post("/sch/cancel/" + latest(three).get("uuid").asLong(), Collections.emptyMap()));

		// The atualizador filter matches part of the description regardless of case, so SCH-FLT
		// counts all three, the cancelled one included.
		assertEquals(3, filter(false, 1, 10, f("atualizador", "SCH-FLT")).path("totalFilter").asInt());
		assertEquals("sch-flt-two,sch-flt-one",
				descriptions(filter(false, 1, 10, f("atualizador", "sch-flt", "status", "NEW"))));
		// The partial version 3.2 matches only the 3.2.0 scheduling.
		assertEquals("sch-flt-two", descriptions(filter(false, 1, 10, f("atualizador", "sch-flt", "version", "3.2"))));
		// Ascending order on atualizador sorts by description: one, three, two.
		assertEquals("sch-flt-one,sch-flt-three,sch-flt-two",
				descriptions(filter(false, 1, 10, f("atualizador", "sch-flt"), "atualizador", "asc")));
		// The date filter is the start of the day of one's scheduling, and all three schedulings
		// fall on that day; a day with no schedulings gives 0.
		String day = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000")
				.format(new Date(latest(one).path("scheduleDate").asLong()));
		assertEquals(3, filter(false, 1, 10, f("atualizador", "sch-flt", "scheduleDate", day)).path("totalFilter").asInt());
		assertEquals(0, filter(false, 1, 10, f("atualizador", "sch-flt", "scheduleDate", "2001-01-01T00:00:00.000"))
				.path("totalFilter").asInt());

		// Descending order gives two, three, one; page 2 of size 2 holds only one, while
		// totalFilter still counts 3.
		JsonNode page = filter(false, 2, 2, f("atualizador", "sch-flt"), "atualizador", "desc");
		assertEquals("sch-flt-one", descriptions(page));
		assertEquals(3, page.path("totalFilter").asInt());

		// Union: the filters are ORed, and the result also tells the page and the page count.
		JsonNode union = filter(true, 1, 1, f("atualizador", "sch-flt-one", "version", "3.2.0"), "atualizador", "asc");
		// With OR, one matches by description and two by version 3.2.0, a total of 2; a page size
		// of 1 makes 2 pages, and page 1 in ascending order holds one.
		assertEquals("sch-flt-one", descriptions(union));
		assertEquals(2, union.path("totalFilter").asInt());
		assertEquals(1, union.path("numPagina").asInt());
		assertEquals(2, union.path("qtdPaginas").asInt());

		// Without comFiltro: every scheduling, newest first, unpaged.
		JsonNode all = ok(post("/sch/filter", Collections.singletonMap("comFiltro", false)));
		assertEquals(all.path("result").size(), all.path("totalFilter").asInt());
		// three was scheduled last in this test, so its scheduling heads the unfiltered list.
		assertEquals(latest(three).get("uuid"), all.path("result").get(0).get("uuid"));

		// GET /sch/pagination takes the whole request as a JSON string in the pagination
		// parameter, with app.desc as the description key; descending order puts two and three on
		// page 1.
		JsonNode paged = ok(get("/sch/pagination", "pagination",
				"{\"pagina\":1,\"tamanhoPagina\":2,\"filtro\":{\"app.desc\":\"sch-flt\"},\"ordenacao\":{\"app.desc\":\"desc\"}}"));
		assertEquals("sch-flt-two,sch-flt-three", descriptions(paged));
		assertEquals(3, paged.path("totalFilter").asInt());
		// A parameter that is not JSON gives the unfiltered list, with the same total as the POST
		// without comFiltro.
		JsonNode unpaged = ok(get("/sch/pagination", "pagination", "not a filter"));
		assertEquals(all.path("totalFilter"), unpaged.path("totalFilter"));
	}

	@Test
	public void optionsForTheScreens() throws Exception {
		// Each option reads "value,label". TIPOS lists the one scheduling type, STATUS lists the
		// statuses, another kind gives an empty array, and no carregar parameter fails with 500.
		assertEquals("[\"com.belrelia.updater.domain.Update,TIPO_AGENDAMENTO_ATUALIZAR\"]",
				ok(get("/sch?carregar=TIPOS")).toString());
		assertEquals("[\"NEW,NEW\",\"CANCELLED,CANCELLED\",\"ERROR,ERROR\",\"PROCESSING,PROCESSING\",\"READY,READY\",\"SUCCESS,SUCCESS\"]",
				ok(get("/sch?carregar=STATUS")).toString());
		assertEquals("[]", ok(get("/sch?carregar=OTHER")).toString());
		assertEquals(500, get("/sch").status);
	}

	@Test
	public void chartData() throws Exception {
		JsonNode v330 = uploaded("SchIT", "Retaguarda", "3.3.0");
		JsonNode a = node("sch-chart-a", "127.0.0.39", 4339, 1, product);
		JsonNode b = node("sch-chart-b", "127.0.0.40", 4340, 1, product);
		ok(schedule(a, v330));
		ok(schedule(b, v330));
		ok(post("/sch/cancel/" + latest(b).get("uuid").asLong(), Collections.emptyMap()));

		// The chart data, addressed by product uuid and version uuid, gives a count per status and
		// 0 for statuses that have none.
		JsonNode counts = ok(get("/schNew/graph/data/" + product.get("uuid").asLong() + "/" + v330.get("uuid").asLong()));
		assertEquals("{\"NEW\":1,\"CANCELLED\":1,\"ERROR\":0,\"PROCESSING\":0,\"READY\":0,\"SUCCESS\":0}", sorted(counts));
	}

	/**
	 * Writes the counts in a fixed status order so that the assertion does not depend on field
	 * order; a status missing from the reply shows as -1.
	 */
	private static String sorted(JsonNode counts) {
		StringBuilder s = new StringBuilder("{");
		for (String k : Arrays.asList("NEW", "CANCELLED", "ERROR", "PROCESSING", "READY", "SUCCESS")) {
			s.append(s.length() == 1 ? "" : ",").append('"').append(k).append("\":").append(counts.path(k).asInt(-1));
		}
		return s.append('}').toString();
	}

	@Test
	public void oracleFormsAgentPullsItsPackages() throws Exception {
		JsonNode pdv = node("sch-forms", "127.0.0.41", 4341, 1, product);
		ok(schedule(pdv, v310));

		// The agent asks by its address and receives its open schedulings, each with the version
		// uuid and the product split into vendor and id.
		NewPackageResponse response = NetClient.getNewPackageInfo(URL + "/schNew/search/newPackages", "127.0.0.41");
		assertEquals("127.0.0.41", response.getAddress());
		assertEquals(1, response.getSchedulings().size());
		Scheduling s = response.getSchedulings().get(0);
		assertEquals(latest(pdv).get("uuid").asLong(), s.getUuid().longValue());
		assertEquals("3.1.0", s.getVersion());
		assertEquals("SchIT", s.getVendor());
		assertEquals("Retaguarda", s.getApplicationId());
		assertTrue(s.getScheduleDate(), s.getScheduleDateAsDate() != null);

		// The package is saved as pkg.zip in a forms directory relative to the working directory,
		// and must equal the repository file for 3.1.0.
		File dir = new File("forms");
		NetClient.downloadPackage(URL + "/schNew/search/newPackages/download/" + s.getUploadedVersion(),
				dir.getPath(), "pkg.zip");
		assertArrayEquals(WebAdmin.stored("schit/retaguarda/003/001/3.1.0.pkg"),
				Files.readAllBytes(new File(dir, "pkg.zip").toPath()));

		// The agent finishes through the same /sch/complete endpoint the admin uses; after
		// SUCCESS, its next pull returns no schedulings.
		NetClient.finalizeSuccess(URL + "/sch/complete/" + s.getUuid());
		assertEquals("SUCCESS", status(latest(pdv)));
		assertEquals(0, NetClient.getNewPackageInfo(URL + "/schNew/search/newPackages", "127.0.0.41")
				.getSchedulings().size());
	}
}
