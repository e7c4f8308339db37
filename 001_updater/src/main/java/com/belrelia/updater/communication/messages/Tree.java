package com.belrelia.updater.communication.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Árvore de elementos (ex.: a árvore de atualizadores de uma mensagem). Cada subárvore conhece a
 * sua mãe, e todas as subárvores de uma árvore compartilham um índice elemento → subárvore, de
 * modo que qualquer nó pode ser localizado a partir de qualquer subárvore. Os elementos são
 * localizados por equals/hashCode, que não podem mudar depois de inseridos.
 */
public class Tree<T> implements Serializable {

	private static final long serialVersionUID = -5171734215046322637L;

	private final T head;

	private final List<Tree<T>> leafs = new ArrayList<Tree<T>>();

	private Tree<T> parent = null;

	private Map<T, Tree<T>> locate;

	public Tree(T head) {
		this.head = head;
		this.locate = new HashMap<T, Tree<T>>();
		this.locate.put(head, this);
	}

	/**
	 * Inclui 'leaf' como filho de 'root', que pode estar em qualquer ponto da árvore.
	 *
	 * @throws IllegalArgumentException se 'root' não estiver na árvore
	 */
	public void addLeaf(T root, T leaf) {
		Tree<T> rootTree = locate.get(root);
		if (rootTree == null) {
			throw new IllegalArgumentException("Elemento '" + root + "' não existe na árvore!");
		}
		rootTree.addLeaf(leaf);
	}

	/** Inclui 'leaf' como filho da raiz desta (sub)árvore e devolve a subárvore criada. */
	public Tree<T> addLeaf(T leaf) {
		Tree<T> tree = new Tree<T>(leaf);
		tree.parent = this;
		tree.locate = this.locate;
		leafs.add(tree);
		locate.put(leaf, tree);
		return tree;
	}

	public T getHead() {
		return head;
	}

	/** Subárvore cuja raiz é 'element'; null se não estiver na árvore. */
	public Tree<T> getTree(T element) {
		return locate.get(element);
	}

	/** Árvore mãe; null na raiz. */
	public Tree<T> getParent() {
		return parent;
	}

	/** Filhos imediatos de 'root' (vazio se não tiver ou não estiver na árvore). */
	public Collection<T> getSuccessors(T root) {
		Collection<T> successors = new ArrayList<T>();
		Tree<T> tree = getTree(root);
		if (tree != null) {
			for (Tree<T> leaf : tree.leafs) {
				successors.add(leaf.head);
			}
		}
		return successors;
	}

	/** Subárvores imediatas desta árvore. */
	public Collection<Tree<T>> getSubTrees() {
		return leafs;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		print(sb, 0);
		return sb.toString();
	}

	private void print(StringBuilder sb, int level) {
		for (int i = 0; i < level; i++) {
			sb.append("  ");
		}
		sb.append(head).append('\n');
		for (Tree<T> leaf : leafs) {
			leaf.print(sb, level + 1);
		}
	}
}
