/*
 * Integration tests for the node and product endpoints of the deployed web admin. Each test
 * creates nodes through WebAdmin.node, either under the root node with uuid 1 or under another new
 * node. It then reads them back by JSON field and checks the validation replies for refused
 * changes. The class setup uploads one package so that a product exists, and every test's nodes
 * support that product. Because the tests share one server, they use distinct descriptions,
 * addresses and ports, and they locate nodes by uuid with find instead of by position wherever
 * order is not under test.
 */
package com.belrelia.updater.web;

import static com.belrelia.updater.web.WebAdmin.find;
import static com.belrelia.updater.web.WebAdmin.get;
import static com.belrelia.updater.web.WebAdmin.node;
import static com.belrelia.updater.web.WebAdmin.ok;
import static com.belrelia.updater.web.WebAdmin.post;
import static com.belrelia.updater.web.WebAdmin.uuids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Updater nodes (/app, /appNew, /tree) and products (/appID) of the deployed web admin.
 */
public class NodesIT {

	/** Product of the package uploaded for this class; the nodes below support it. */
	private static JsonNode product;
	/**
	 * The product's uuid as a long, for comparing with JSON number fields.
	 */
	private static long productId;

	@BeforeClass
	public static void product() throws Exception {
		// Uploading a package is what creates the product; the returned version's applicationId
		// holds it with its uuid.
		product = WebAdmin.uploaded("nodesit", "loja", "1.0.0").get("applicationId");
		productId = product.get("uuid").asLong();
	}

	@Test
	public void registerEditAndDeactivateNode() throws Exception {
		JsonNode store = node("nodes-store", "127.0.0.11", 4311, 1, product);
		// Parent uuid 1 is the root node passed to node(). A new node starts activated and
		// supports only the class's product.
		assertEquals(1, store.path("parent").path("uuid").asLong());
		assertEquals("127.0.0.11", store.path("address").asText());
		assertTrue(store.path("activated").asBoolean());
		assertEquals(productId, store.path("aplicacoesSuportadas").get(0).path("uuid").asLong());

		// An edit posts the whole node back to /app with the changed fields, so the copy keeps its
		// uuid and the read by that uuid sees the changes.
		ObjectNode edited = (ObjectNode) store.deepCopy();
		edited.put("description", "nodes-store-edited").put("port", 4312);
		ok(post("/app", edited));
		JsonNode read = ok(get("/app/" + store.get("uuid").asLong()));
		assertEquals("nodes-store-edited", read.path("description").asText());
		assertEquals(4312, read.path("port").asInt());

		// After deactivation, the node shows up under the inactive filter of /appNew and not under
		// the active one.
		ok(post("/app/inativar/" + store.get("uuid").asLong(), Collections.emptyMap()));
		assertFalse(ok(get("/app/" + store.get("uuid").asLong())).path("activated").asBoolean());
		assertNotNull(find(ok(get("/appNew?filtro=inactive")), a -> a.get("uuid").equals(store.get("uuid"))));
		assertNull(find(ok(get("/appNew?filtro=active")), a -> a.get("uuid").equals(store.get("uuid"))));
	}

	@Test
	public void rootCannotBeChanged() throws Exception {
		// The root node exists from deployment, with the local address and the messaging port
		// 7801.
		JsonNode root = ok(get("/app/1"));
		assertEquals("WEB GUI", root.path("description").asText());
		assertEquals("127.0.0.1", root.path("address").asText());
		assertEquals(7801, root.path("port").asInt());

		// Any change to the root is refused with 400, a validation header of "true" and a JSON
		// array of messages; the GET that follows shows nothing was saved.
		WebAdmin.Reply reply = post("/app", ((ObjectNode) root.deepCopy()).put("description", "other"));
		assertEquals(400, reply.status);
		assertEquals("true", reply.validationHeader);
		assertEquals("O atualizador raiz não pode ser alterado.", reply.json().get(0).path("message").asText());
		assertEquals("WEB GUI", ok(get("/app/1")).path("description").asText());
	}

	@Test
	public void nodeWithActiveChildrenCannotBeDeactivated() throws Exception {
		JsonNode store = node("nodes-parent", "127.0.0.12", 4313, 1, product);
		JsonNode pdv = node("nodes-child", "127.0.0.13", 4314, store.get("uuid").asLong(), product);

		// Deactivating a parent while a child is still active is refused in the same way, and the
		// parent stays active.
		WebAdmin.Reply reply = post("/app", ((ObjectNode) store.deepCopy()).put("activated", false));
		assertEquals(400, reply.status);
		assertEquals("true", reply.validationHeader);
		assertTrue(ok(get("/app/" + store.get("uuid").asLong())).path("activated").asBoolean());

		// Once the child is inactive, the parent can be deactivated too; that clears its address.
		ok(post("/app", ((ObjectNode) pdv.deepCopy()).put("activated", false)));
		ok(post("/app", ((ObjectNode) store.deepCopy()).put("activated", false)));
		JsonNode read = ok(get("/app/" + store.get("uuid").asLong()));
		assertFalse(read.path("activated").asBoolean());
		// A deactivated node's address reads back as JSON null and its port as 0.
		assertTrue(read.path("address").isNull());
		assertEquals(0, read.path("port").asInt());
	}

	@Test
	public void listNodes() throws Exception {
		JsonNode store = node("nodes-listed", "127.0.0.14", 4315, 1, product);
		long id = store.get("uuid").asLong();

		// The node created last is expected first in /app, and /app/v2/all and /appNew/all must
		// give the same uuids.
		JsonNode all = ok(get("/app"));
		assertEquals(id, all.get(0).path("uuid").asLong());
		assertEquals(uuids(all), uuids(ok(get("/app/v2/all"))));
		assertEquals(uuids(all), uuids(ok(get("/appNew/all"))));
		// /app/v2 also carries each node's version; 1.0.0 shows there as five three-digit groups,
		// 001.000.000.000.000.
		assertNotNull(find(ok(get("/app/v2")), a -> a.path("uuid").asLong() == id
				&& a.path("version").path("versao").asText().equals("001.000.000.000.000")));
		JsonNode full = find(ok(get("/appNew/full")), a -> a.path("uuid").asLong() == id);
		// A product's description joins its id and vendor with a hyphen: loja and nodesit give
		// loja-nodesit.
		assertEquals("loja-nodesit", full.path("aplicacoesSuportadas").get(0).path("description").asText());
		// /appNew with no filter parameter gives an empty array.
		assertEquals("[]", ok(get("/appNew")).toString());
	}

	@Test
	public void nodeProductRelationsAndTrees() throws Exception {
		// Builds the chain root, store, pdv, with every node supporting the product.
		JsonNode store = node("nodes-tree-store", "127.0.0.15", 4316, 1, product);
		JsonNode pdv = node("nodes-tree-pdv", "127.0.0.16", 4317, store.get("uuid").asLong(), product);
		String storeId = store.get("uuid").asText();
		String pdvId = pdv.get("uuid").asText();

		// /app/{id}/{kind} takes a node uuid for APLICACOES_SUPORTADAS but a product uuid for
		// DADOS_REDE and DADOS_ARVORE; an unknown kind such as OUTRO gives an empty array.
		assertEquals(productId, ok(get("/app/" + storeId + "/APLICACOES_SUPORTADAS")).get(0).path("uuid").asLong());
		assertEquals(productId, ok(get("/app/" + storeId + "/APLICACOES_SUPORTADAS/S")).get(0).path("uuid").asLong());
		JsonNode network = ok(get("/app/" + productId + "/DADOS_REDE"));
		assertNotNull(find(network, a -> a.get("uuid").asText().equals(pdvId)));
		// The root is not among the product's network nodes while the pdv is; the S suffix keeps
		// the pdv in the list and N leaves it out.
		assertNull(find(network, a -> a.get("uuid").asLong() == 1));
		assertNotNull(find(ok(get("/app/" + productId + "/DADOS_REDE/S")), a -> a.get("uuid").asText().equals(pdvId)));
		assertNull(find(ok(get("/app/" + productId + "/DADOS_REDE/N")), a -> a.get("uuid").asText().equals(pdvId)));
		assertEquals("[]", ok(get("/app/" + productId + "/OUTRO")).toString());

		// The tree starts at the root and nests each node under its parent by label;
		// /tree/list/{product} must return the identical tree.
		JsonNode tree = ok(get("/app/" + productId + "/DADOS_ARVORE"));
		assertEquals(tree, ok(get("/tree/list/" + productId)));
		assertEquals("WEB GUI", tree.path("label").asText());
		JsonNode storeItem = find(tree.path("children"), c -> c.path("label").asText().equals("nodes-tree-store"));
		assertEquals("nodes-tree-pdv", storeItem.path("children").get(0).path("label").asText());

		// Filtered by description: only the pdv and its ancestors.
		JsonNode filtered = ok(post("/tree/list/" + productId, Collections.singletonMap("description", "TREE-PDV")));
		// TREE-PDV matches nodes-tree-pdv regardless of case, so the root keeps a single child,
		// the store, whose first child carries the pdv's uuid in data.
		assertEquals(1, filtered.path("children").size());
		assertEquals(pdvId, filtered.path("children").get(0).path("children").get(0).path("data").path("uuid").asText());

		// /tree/{id} returns the single node, and /tree lists nodes that include the pdv.
		assertEquals("nodes-tree-pdv", ok(get("/tree/" + pdvId)).path("description").asText());
		assertNotNull(find(ok(get("/tree")), a -> a.get("uuid").asText().equals(pdvId)));
	}

	@Test
	public void listProducts() throws Exception {
		// /appID lists products with their vendor, and /appID/v2 with the joined description.
		assertEquals("nodesit", find(ok(get("/appID")), p -> p.get("uuid").asLong() == productId).path("vendor").asText());
		assertEquals("loja-nodesit",
				find(ok(get("/appID/v2")), p -> p.get("uuid").asLong() == productId).path("description").asText());
	}
}
