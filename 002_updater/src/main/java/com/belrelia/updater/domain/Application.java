/*
 * JPA entity for an updater node in APPLICATION, linked into a tree through the parent reference,
 * with children as the inverse side of that same link. Each node carries its address, port,
 * description, version and the products it supports. Jackson skips children and the derived
 * getters, so a node's JSON includes its parent chain but not its subtree, which keeps
 * serialization from looping between parent and child.
 */
package com.belrelia.updater.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.domain.converter.BooleanStringDeserializer;
import com.belrelia.updater.domain.converter.BooleanStringSerializer;
import com.belrelia.updater.domain.converter.VersionConverter;
import com.belrelia.updater.domain.converter.VersionDeserializer;
import com.belrelia.updater.domain.converter.VersionSerializer;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Nó atualizador. O nó raiz "WEB GUI" é esta aplicação; os demais ficam abaixo dele pelo parent.
 */
@Entity
@Table(name = "APPLICATION")
public class Application extends Pojo {

	private static final long serialVersionUID = -6129846131380839545L;

	@Id
	@SequenceGenerator(name = "SEQ_APPLICATION", sequenceName = "SEQ_APPLICATION", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_APPLICATION")
	private Long uuid;

	/**
	 * Null for the root; getAllParents climbs through this link.
	 */
	@ManyToOne
	private Application parent;

	/**
	 * Inverse side: with mappedBy parent, only setParent on the child changes the stored link, and
	 * adding to this list alone stores nothing.
	 */
	@JsonIgnore
	@OneToMany(mappedBy = "parent")
	private List<Application> children = new ArrayList<>();

	/**
	 * Supported products load together with the node, through one join-table row per pair of node
	 * uuid and product uuid.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "APPLICATION_APPLICATION_ID", joinColumns = @JoinColumn(name = "APPLICATION_UUID"),
			inverseJoinColumns = @JoinColumn(name = "APPLICATION_ID_UUID"))
	private List<ApplicationId> aplicacoesSuportadas = new ArrayList<>();

	private String address;

	private int port;

	private String description;

	/**
	 * The same converters handle both the column value and the JSON form.
	 */
	@Convert(converter = VersionConverter.class)
	@JsonSerialize(using = VersionSerializer.class)
	@JsonDeserialize(using = VersionDeserializer.class)
	private Version version;

	/**
	 * A String flag that goes to and from JSON through the boolean-string converters.
	 */
	@JsonSerialize(using = BooleanStringSerializer.class)
	@JsonDeserialize(using = BooleanStringDeserializer.class)
	private String activated;

	public Application() {
	}

	/**
	 * Identificador do nó nas mensagens para os agentes: o uuid é o uid do agente. Porta e
	 * protocolo de rede ficam em aberto (-1 e null); cada agente informa os seus.
	 */
	@Transient
	@JsonIgnore
	public UpdaterIdentifier getUpdaterIdentifier() {
		// A new identifier is built on each call from the node's fields, so changing the port or
		// protocol on it leaves the entity untouched.
		return new UpdaterIdentifier(uuid, description, address, port, null, -1);
	}

	/**
	 * Ancestrais do nó, do raiz ao pai imediato, sem o próprio nó. A lista é nova a cada chamada.
	 */
	@Transient
	@JsonIgnore
	public List<Application> getAllParents() {
		List<Application> parents = new ArrayList<>();
		// Climbs through parent, inserting each ancestor at the front so the root comes first. For
		// a node whose parent is B, with A as B's parent, the list is [A, B]; a root gives an
		// empty list.
		for (Application p = parent; p != null; p = p.getParent()) {
			parents.add(0, p);
		}
		return parents;
	}

	@Override
	public Long getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public Application getParent() {
		return parent;
	}

	public void setParent(Application parent) {
		this.parent = parent;
	}

	public List<Application> getChildren() {
		return children;
	}

	public void setChildren(List<Application> children) {
		this.children = children;
	}

	public List<ApplicationId> getAplicacoesSuportadas() {
		return aplicacoesSuportadas;
	}

	public void setAplicacoesSuportadas(List<ApplicationId> aplicacoesSuportadas) {
		this.aplicacoesSuportadas = aplicacoesSuportadas;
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

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getActivated() {
		return activated;
	}

	public void setActivated(String activated) {
		this.activated = activated;
	}

}
