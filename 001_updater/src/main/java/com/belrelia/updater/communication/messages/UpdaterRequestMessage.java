package com.belrelia.updater.communication.messages;

/**
 * Classe base das requisição do UpdateManager. 
 * 
 *
 */
public abstract class UpdaterRequestMessage extends UpdaterMessage {


	private static final long serialVersionUID = -3481049543367596217L;


	/**
	 * Informações sobre o nó atual da execução.
	 */
	private NodeInfo currentNodeInfo;
	

	/**
	 * Nós envolvidos na requisição [onde ela deve ser propagada].
	 */
	private Tree<NodeInfo> treeNodeInfo = null;
	
	

	/**
	 * Null until setTree is called; the tree is stored and returned by reference.
	 */
	public Tree<NodeInfo> getTree() {
		return treeNodeInfo;
	}


	public void setTree(Tree<NodeInfo> newVersionInfo) {
		this.treeNodeInfo = newVersionInfo;
	}


	/**
	 * @return the currentNodeInfo
	 */
	public NodeInfo getCurrentNodeInfo() {
		return currentNodeInfo;
	}


	/**
	 * @param currentNodeInfo the currentNodeInfo to set
	 */
	public void setCurrentNodeInfo(NodeInfo currentNodeInfo) {
		// No null check here, unlike the NodeInfo fields themselves.
		this.currentNodeInfo = currentNodeInfo;
	}


}
