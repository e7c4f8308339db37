/*
 * Integration tests for version packages in the deployed server. Packages are uploaded as bytes
 * that pkg builds from a vendor, a product and a version. One test follows a version from upload
 * to its file in the repository and to the /srv listings. It then removes the version, which flags
 * it deleted, removes the file and cancels a scheduling open for it. The other tests check that
 * the upload refuses a zip holding only an unrelated entry and a version that was already sent.
 */
package com.belrelia.updater.web;

import static com.belrelia.updater.web.WebAdmin.find;
import static com.belrelia.updater.web.WebAdmin.get;
import static com.belrelia.updater.web.WebAdmin.ok;
import static com.belrelia.updater.web.WebAdmin.pkg;
import static com.belrelia.updater.web.WebAdmin.post;
import static com.belrelia.updater.web.WebAdmin.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Version packages (/srv): upload into the repository, listing and removal.
 */
public class PackagesIT {

	@Test
	public void uploadListAndRemovePackage() throws Exception {
		// Package bytes for vendor PkgIT, product Caixa and version 2.10.3.
		byte[] content = pkg("PkgIT", "Caixa", "2.10.3");
		assertEquals("Pacote enviado com sucesso", ok(upload("caixa.pkg", content)).path("message").asText());

		// The repository path lowercases vendor and product, turns major and minor into three
		// digits (2.10.3 gives 002/010), and uses the full version as the file name.
		File stored = new File(WebAdmin.REPOSITORY, "pkgit/caixa/002/010/2.10.3.pkg");
		assertArrayEquals(content, WebAdmin.stored("pkgit/caixa/002/010/2.10.3.pkg"));
		JsonNode version = find(ok(get("/srv")), v -> v.path("applicationId").path("vendor").asText().equals("PkgIT"));
		assertEquals("2.10.3", version.path("version").asText());
		// A version's description joins the product id and the version with a space.
		assertEquals("Caixa 2.10.3", version.path("description").asText());
		assertFalse(version.path("deleted").asBoolean());
		long productId = version.path("applicationId").path("uuid").asLong();
		JsonNode listed = ok(get("/srv/versoes/" + productId));
		assertEquals(1, listed.size());
		assertEquals(version.get("uuid"), listed.get(0).get("uuid"));

		// A node with an open schedule for this version: removing the version cancels it.
		JsonNode pdv = WebAdmin.node("pkg-pdv", "127.0.0.21", 4321, 1, version.get("applicationId"));
		Map<String, Object> scheduling = new HashMap<>();
		scheduling.put("@class", "com.belrelia.updater.domain.Update");
		scheduling.put("application", pdv);
		scheduling.put("uploadedVersion", version);
		ok(post("/sch", scheduling));

		// Removal takes the version uuid and an empty body. Afterwards the version leaves
		// /srv/versoes but stays in /srv with deleted set.
		assertEquals("Pacote removido com sucesso",
				ok(post("/srv/delete/" + version.get("uuid").asLong(), Collections.emptyMap())).path("message").asText());
		assertEquals("[]", ok(get("/srv/versoes/" + productId)).toString());
		assertTrue(find(ok(get("/srv")), v -> v.get("uuid").equals(version.get("uuid"))).path("deleted").asBoolean());
		assertFalse(stored.exists());
		JsonNode schedule = find(ok(post("/sch/filter", Collections.singletonMap("comFiltro", false))).path("result"),
				s -> s.path("application").path("uuid").equals(pdv.get("uuid")));
		assertEquals("CANCELLED", schedule.path("status").asText());
	}

	@Test
	public void invalidPackageIsRefused() throws Exception {
		// A zip whose only entry is other.xml is refused with 500 and a message starting "Arquivo
		// inválido."; the raw reply text becomes the assertion message.
		WebAdmin.Reply reply = upload("nodescriptor.pkg", WebAdmin.zip("other.xml", "<application/>"));
		assertEquals(500, reply.status);
		assertTrue(reply.text(), reply.json().path("message").asText().startsWith("Arquivo inválido."));
	}

	@Test
	public void repeatedVersionIsRefused() throws Exception {
		ok(upload("a.pkg", pkg("PkgIT", "Balanca", "1.0.0")));
		// Vendor and product are compared regardless of case, so pkgit and BALANCA at 1.0.0 count
		// as the version already sent and get a 400.
		WebAdmin.Reply reply = upload("b.pkg", pkg("pkgit", "BALANCA", "1.0.0"));
		assertEquals(400, reply.status);
		assertEquals("Esta versão já foi enviada anteriormente. Favor verificar os Pacotes disponíveis.",
				reply.json().path("message").asText());
		// The product is still found under the id Balanca from the first upload; it keeps one
		// version until 1.0.1 adds a second.
		long productId = find(ok(get("/appID")), p -> p.path("id").asText().equals("Balanca")).get("uuid").asLong();
		assertEquals(1, ok(get("/srv/versoes/" + productId)).size());
		ok(upload("c.pkg", pkg("PkgIT", "Balanca", "1.0.1")));
		assertEquals(2, ok(get("/srv/versoes/" + productId)).size());
	}
}
