package com.belrelia.updater.api;

import java.io.Serializable;

/**
 * Versão no formato texto 'major.minor.revision[.build[.patch]]' (de 1 a 5 números não negativos
 * separados por ponto; as partes ausentes valem 0).
 *
 * toString() dá a forma canônica, que o construtor lê de volta: ao menos três partes, e
 * build/patch apenas quando não nulos ("2.2.0.1", "3.1.0"). Duas versões iguais têm sempre o mesmo
 * texto, que é a chave gravada no banco local e o nome do pacote ('versão'.pkg).
 * toStringv2() dá as mesmas partes com dois dígitos cada ("03.01.00").
 */
public class Version implements Serializable, Comparable<Version> {

	private static final long serialVersionUID = -6064567010843227455L;

	private static final int PARTS = 5;

	private final int major;
	private final int minor;
	private final int revision;
	private final int build;
	private final int patch;

	/**
	 * @throws NullPointerException se o texto for nulo
	 * @throws IllegalArgumentException se o texto não for uma versão válida
	 */
	public Version(String version) {
		if (version == null) {
			throw new NullPointerException("Versão não pode ser nula!");
		}
		String[] texts = version.trim().split("\\.", -1);
		if (texts.length > PARTS) {
			throw new IllegalArgumentException("Versão inválida: '" + version + "'. Máximo de " + PARTS + " partes.");
		}
		int[] parts = new int[PARTS];
		for (int i = 0; i < texts.length; i++) {
			parts[i] = parsePart(texts[i], version);
		}
		this.major = parts[0];
		this.minor = parts[1];
		this.revision = parts[2];
		this.build = parts[3];
		this.patch = parts[4];
	}

	public Version(int major, int minor, int revision, int build, int patch) {
		int[] parts = { major, minor, revision, build, patch };
		for (int part : parts) {
			if (part < 0) {
				throw new IllegalArgumentException("Versão inválida: partes não podem ser negativas!");
			}
		}
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.build = build;
		this.patch = patch;
	}

	private static int parsePart(String text, String version) {
		if (text.isEmpty()) {
			throw new IllegalArgumentException("Versão inválida: '" + version + "'.");
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				throw new IllegalArgumentException("Versão inválida: '" + version + "'.");
			}
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Versão inválida: '" + version + "'.", e);
		}
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRevision() {
		return revision;
	}

	public int getBuild() {
		return build;
	}

	public int getPatch() {
		return patch;
	}

	/** Verdadeiro se esta versão for maior que a informada. */
	public boolean isNewer(Version other) {
		return compareTo(other) > 0;
	}

	@Override
	public int compareTo(Version other) {
		int[] mine = toArray();
		int[] theirs = other.toArray();
		for (int i = 0; i < PARTS; i++) {
			if (mine[i] != theirs[i]) {
				return mine[i] < theirs[i] ? -1 : 1;
			}
		}
		return 0;
	}

	private int[] toArray() {
		return new int[] { major, minor, revision, build, patch };
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Version))
			return false;
		return compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		int result = 1;
		for (int part : toArray()) {
			result = 31 * result + part;
		}
		return result;
	}

	@Override
	public String toString() {
		return format(1);
	}

	/** As mesmas partes de toString(), cada uma com dois dígitos. */
	public String toStringv2() {
		return format(2);
	}

	private String format(int digits) {
		int[] parts = toArray();
		int count = patch != 0 ? 5 : (build != 0 ? 4 : 3);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append('.');
			}
			String part = String.valueOf(parts[i]);
			for (int j = part.length(); j < digits; j++) {
				sb.append('0');
			}
			sb.append(part);
		}
		return sb.toString();
	}
}
