/*
 * Pairs a known updater's identifier with its role relative to this updater, forming one
 * NODE_IDENTIFIER row that NodeIdentifierDAO reads and writes.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.UpdaterIdentifier;

/**
 * Um atualizador conhecido e o seu papel em relação ao atual (tabela NODE_IDENTIFIER).
 */
public class NodeIdentifier {

	/**
	 * Null when no role is known. The DAO writes null as SQL NULL and leaves the field null when
	 * it reads a NULL or an out-of-range ordinal.
	 */
	private Node.NodeType nodeType = null;

	private UpdaterIdentifier updaterIdentifier = null;

	public Node.NodeType getNodeType() {
		return nodeType;
	}

	public void setNodeType(Node.NodeType nodeType) {
		this.nodeType = nodeType;
	}

	public UpdaterIdentifier getUpdaterIdentifier() {
		return updaterIdentifier;
	}

	public void setUpdaterIdentifier(UpdaterIdentifier updaterIdentifier) {
		this.updaterIdentifier = updaterIdentifier;
	}

	@Override
	public String toString() {
		return "NodeIdentifier [nodeType=" + nodeType + ", " + updaterIdentifier + "]";
	}
}
