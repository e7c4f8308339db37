/*
 * Checks that a Tree of NodeInfo survives Java serialization with its links intact. The copy still
 * finds subtrees by node, walks parent links back to the root, and lists a node's successors in
 * the order they were added. It also requires that a node can still be found after its network
 * port and protocol are changed.
 */
package com.belrelia.updater.communication.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrelia.updater.UpdaterIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

public class TreeTest {

	private static NodeInfo node(long uid, NodeInfo.Action action) {
		// Each node gets a distinct uid and port (uid 3 gives port 4003), with protocol null and
		// -1 last, the same shape Application.getUpdaterIdentifier builds.
		return new NodeInfo(new UpdaterIdentifier(uid, "node " + uid, "127.0.0.1", 4000 + (int) uid, null, -1), action);
	}

	/** The path the web admin builds (root, intermediate nodes, target) as it travels in a message. */
	@Test
	public void nodesAreFoundFromAnySubtreeAfterTheMessageTravels() throws Exception {
		NodeInfo root = node(1, NodeInfo.Action.IGNORE);
		NodeInfo middle = node(2, NodeInfo.Action.IGNORE);
		NodeInfo target = node(3, NodeInfo.Action.EXECUTE);
		NodeInfo sibling = node(4, NodeInfo.Action.EXECUTE);
		Tree<NodeInfo> tree = new Tree<NodeInfo>(root);
		tree.addLeaf(root, middle);
		tree.addLeaf(middle, target);
		tree.addLeaf(middle, sibling);

		Tree<NodeInfo> received = roundTrip(tree);

		NodeInfo first = received.getSubTrees().iterator().next().getHead();
		assertEquals(middle, first);
		Tree<NodeInfo> targetTree = received.getTree(first).getTree(target);
		assertEquals(target, targetTree.getHead());
		assertEquals(middle, targetTree.getParent().getHead());
		assertEquals(root, targetTree.getParent().getParent().getHead());
		assertNull(received.getParent());
		// getSuccessors(middle) yields middle's children, target then sibling, in addLeaf order;
		// target itself has none.
		Collection<NodeInfo> successors = targetTree.getSuccessors(middle);
		assertEquals(Arrays.asList(target, sibling), successors);
		assertTrue(targetTree.getSuccessors(target).isEmpty());

		// the handler stamps its network port and protocol on its own node: it must still be found
		targetTree.getHead().getUpdaterIdentifier().setNetworkPort(2121);
		targetTree.getHead().getUpdaterIdentifier().setNetworkProtocol("FTP");
		// assertSame requires the lookup to return the very same subtree object after the port and
		// protocol change.
		assertSame(targetTree, received.getTree(target));
	}

	@SuppressWarnings("unchecked")
	private static Tree<NodeInfo> roundTrip(Tree<NodeInfo> tree) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(tree);
		out.close();
		// Writes the whole tree to bytes and reads it back, so every node in the result is a new
		// object, matched to the originals only through equals.
		return (Tree<NodeInfo>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
