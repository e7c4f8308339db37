/*
 * Carries application data for the API and rebuilds the parent/child tree from a flat list.
 * fromEntity copies an Application entity, converting its parent chain recursively and its version
 * through VersionDTO. getHierarchicalList gathers every node and ancestor into a map keyed by
 * uuid, adds each kept node to the children of the kept node with its parent's uuid, and returns
 * the kept nodes that have no parent. JSON skips children, so output carries only the upward
 * parent links.
 */
package com.belrelia.updater.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belrelia.updater.domain.Application;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApplicationDTO implements Serializable {
	private Long uuid;
	private String address;
	private int port;
	private String description;
	/**
	 * Starts empty, and neither fromEntity nor the six-argument constructor fills it.
	 */
	private List<ApplicationIdDTO> aplicacoesSuportadas = new ArrayList<ApplicationIdDTO>();
	private ApplicationDTO parent;

	/**
	 * Filled by getHierarchicalList and left out of JSON, so serializing a node follows only
	 * parent links and cannot loop from child back to parent.
	 */
	@JsonIgnore
	private List<ApplicationDTO> children = new ArrayList<>();

	private String activated;
	private VersionDTO version;

	public Long getUuid() {
		return uuid;
	}

	public List<ApplicationDTO> getChildren() {
		return children;
	}

	public void setChildren(List<ApplicationDTO> children) {
		this.children = children;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDescription() {
		return description;

	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ApplicationDTO getParent() {
		return parent;
	}

	public void setParent(ApplicationDTO parent) {
		this.parent = parent;
	}

	public VersionDTO getVersion() {
		return version;
	}

	public void setVersion(VersionDTO version) {
		this.version = version;
	}

	public List<ApplicationIdDTO> getAplicacoesSuportadas() {
		return aplicacoesSuportadas;
	}

	public void setAplicacoesSuportadas(
			List<ApplicationIdDTO> aplicacoesSuportadas) {
		this.aplicacoesSuportadas = aplicacoesSuportadas;
	}

	public String getActivated() {
		return activated;
	}

	public void setActivated(String activated) {
		this.activated = activated;
	}

	/**
	 * Each ancestor becomes a new DTO, so two entities that share a parent get separate parent
	 * objects, which getHierarchicalList later merges by uuid. Supported applications and children
	 * stay empty.
	 */
	public static ApplicationDTO fromEntity(Application app) {
		ApplicationDTO retorno = new ApplicationDTO();
		retorno.setAddress(app.getAddress());
		retorno.setDescription(app.getDescription());
		if (app.getParent() != null) {
			retorno.setParent(fromEntity(app.getParent()));
		}
		retorno.setPort(app.getPort());
		retorno.setUuid(app.getUuid());
		// A missing version leaves the DTO version null, unlike VersionDTO.fromEntity, which maps
		// null to an all-zero version.
		if (app.getVersion() != null) {
			retorno.setVersion(VersionDTO.fromEntity(app.getVersion()));
		}
		retorno.setActivated(app.getActivated());

		return retorno;
	}


	/**
	 * activated and the supported-application list keep their defaults; children is reset to a new
	 * empty list.
	 */
	public ApplicationDTO(Long uuid, String address, int port,
			String description, ApplicationDTO parent, VersionDTO version) {
		super();
		this.uuid = uuid;
		this.address = address;
		this.port = port;
		this.description = description;
		this.parent = parent;
		this.children = new ArrayList<ApplicationDTO>();
		this.version = version;
	}

	@Override
	public String toString() {
		// Prints only uuid and children, and each child prints its own children, so the output
		// shows the subtree below a node.
		StringBuilder builder = new StringBuilder();
		builder.append("ApplicationDTO [");
		if (uuid != null)
			builder.append("uuid=").append(uuid).append(", ");
		if (children != null)
			builder.append("children=").append(children);
		builder.append("]");
		return builder.toString();
	}

	public ApplicationDTO() {
	}

	// Builds a tree from the flat list (including every ancestor) and returns the root nodes.
	public static List<ApplicationDTO> getHierarchicalList(
			List<ApplicationDTO> lista) {
		// Keyed by uuid: when several objects share a uuid, the one put last is the one linked
		// into the tree, and the others are dropped.
		Map<Long, ApplicationDTO> hm = new HashMap<>();

		for (ApplicationDTO app : lista) {
			hm.put(app.getUuid(), app);
			ApplicationDTO parent = app.getParent();
			// Walking the parent chain brings in ancestors missing from the input, such as 130 in
			// main. Because they are put after the node, an ancestor copy replaces an earlier
			// input object with the same uuid.
			while (parent != null) {
				hm.put(parent.getUuid(), parent);
				parent = parent.getParent();
			}
		}

		List<ApplicationDTO> listaCompleta = hm.values().stream()
				.collect(Collectors.toList());

		for (ApplicationDTO app : listaCompleta) {
			ApplicationDTO dtoChild;
			if (hm.containsKey(app.getUuid())) {
				dtoChild = hm.get(app.getUuid());
			} else {
				hm.put(app.getUuid(), app);
			}

			// The child goes under the kept object for its parent's uuid. In main, the 163 copy
			// that 170 points to replaces input node 163, so that copy sits under 97 with 170 as
			// its child, and the original 163 is left out.
			if (app.getParent() != null) {
				ApplicationDTO mmdParent;

				if (hm.containsKey(app.getParent().getUuid())) {
					mmdParent = hm.get(app.getParent().getUuid());
				} else {
					mmdParent = app.getParent();
					hm.put(app.getParent().getUuid(), app.getParent());
				}
				mmdParent.getChildren().add(app);
			}

		}

		// Roots are kept nodes whose parent is null; their order follows HashMap iteration, not
		// the input order.
		List<ApplicationDTO> raizes = new ArrayList<>();

		for (ApplicationDTO mmd : hm.values()) {
			if (mmd.getParent() == null) {
				raizes.add(mmd);
			}
		}

		return raizes;
	}

	/**
	 * Sample data under root 97, with nested parent copies such as 175 above 167, 172, 164 and 97.
	 */
	public static void main(String[] args) {

		List<ApplicationDTO> lista = new ArrayList<>();

		ApplicationDTO root = new ApplicationDTO(Long.valueOf(97), "local", 0,
				"WEB GUI", null, null);
		lista.add(root);

		ApplicationDTO app = new ApplicationDTO(Long.valueOf(98), "local", 0,
				"test PDV", root, null);
		lista.add(app);
		app = new ApplicationDTO(Long.valueOf(163), "333.33.33.33", 0,
				"test angulae", root, null);
		lista.add(app);
		app = new ApplicationDTO(Long.valueOf(164), "333.33.33.33", 1234,
				"test 002", root, null);
		lista.add(app);
		// Node 130 appears only as an ancestor, so it enters the tree through the parent walk.
		app = new ApplicationDTO(Long.valueOf(165), "203.0.113.44", 4444,
				"test filho 01", new ApplicationDTO(Long.valueOf(130), "local",
						0, "test 0012", root, null), null);
		lista.add(app);

		app = new ApplicationDTO(Long.valueOf(166), "203.0.113.55", 5555,
				"test fim 002", root, null);
		lista.add(app);
		app = new ApplicationDTO(Long.valueOf(167), "203.0.113.66", 5555,
				"outro teste 98888", root, null);
		lista.add(app);

		app = new ApplicationDTO(Long.valueOf(170), "203.0.113.77", 7777,
				"6543213126 ", new ApplicationDTO(Long.valueOf(163),
						"333.33.33.33", 0, "test angulae", root, null), null);
		lista.add(app);

		app = new ApplicationDTO(Long.valueOf(172), "203.0.113.66", 5555,
				"outro teste 98888", new ApplicationDTO(Long.valueOf(164),
						"333.33.33.33", 1234, "test 002", root, null), null);
		lista.add(app);

		// Uuid 167 appears again with parent 172; the map ends up keeping the 167 copy nested
		// inside 175, since that copy is put last.
		app = new ApplicationDTO(Long.valueOf(167), "203.0.113.86", 5555,
				"outro teste 654321", new ApplicationDTO(Long.valueOf(172),
						"203.0.113.66", 5555, "outro teste 98888",
						new ApplicationDTO(Long.valueOf(164), "333.33.33.33",
								1234, "test 002", root, null), null), null);
		lista.add(app);

		app = new ApplicationDTO(Long.valueOf(175), "203.0.113.86", 5555,
				"outro teste 654321", new ApplicationDTO(Long.valueOf(167),
						"203.0.113.86", 5555, "outro teste 654321",
						new ApplicationDTO(Long.valueOf(172), "203.0.113.66",
								5555, "outro teste 98888", new ApplicationDTO(
										Long.valueOf(164), "333.33.33.33",
										1234, "test 002", root, null), null),
						null), null);
		lista.add(app);

		app = new ApplicationDTO(Long.valueOf(176), "203.0.113.87", 8787,
				"outro teste 654321", root, null);
		lista.add(app);

		app = new ApplicationDTO(Long.valueOf(177), "999.99.99.99", 5465,
				"outro teste 987541", root, null);
		lista.add(app);

		List<ApplicationDTO> raizes = ApplicationDTO.getHierarchicalList(lista);

		for (ApplicationDTO elem : raizes) {
			System.out.println(elem);
		}

	}

}
