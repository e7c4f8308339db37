package com.belrelia.updater.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Nó da árvore exibida na tela: o rótulo é a descrição do nó, data é o próprio nó e children
 * repete a estrutura para os filhos.
 */
public class TreeNodeItemDTO {

	private String label;
	private ApplicationDTO data;
	private List<TreeNodeItemDTO> children = new ArrayList<>();

	/**
	 * Converte o nó e, recursivamente, os filhos que getHierarchicalList ligou a ele.
	 */
	public static TreeNodeItemDTO fromApplicationDTO(ApplicationDTO app) {
		TreeNodeItemDTO item = new TreeNodeItemDTO();
		item.setLabel(app.getDescription());
		item.setData(app);
		for (ApplicationDTO child : app.getChildren()) {
			item.getChildren().add(fromApplicationDTO(child));
		}
		return item;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ApplicationDTO getData() {
		return data;
	}

	public void setData(ApplicationDTO data) {
		this.data = data;
	}

	public List<TreeNodeItemDTO> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNodeItemDTO> children) {
		this.children = children;
	}

}
