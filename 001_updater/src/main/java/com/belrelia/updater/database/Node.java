package com.belrelia.updater.database;

import com.belrelia.updater.UpdaterIdentifier;

/**
 * Um atualizador participante de um download P2P (tabela DOWNLOAD_P2P): de quem se baixa (SEED)
 * ou quem baixa deste nó (PEER). Igualdade pelo atualizador.
 */
public abstract class Node {

	/** Papel de um atualizador em relação ao atual (tabela NODE_IDENTIFIER). */
	public enum NodeType {
		MYSELF, PARENT, CHILD, BROTHER
	}

	/** Papel no compartilhamento do pacote; o ordinal é gravado em DOWNLOAD_P2P.SHARE_TYPE. */
	public enum ShareType {
		SEED, PEER
	}

	private UpdaterIdentifier updaterIdentifier = null;

	private ApplicationUpdateDownload download = null;

	private ApplicationUpdateDownload.DownloadStatus status = null;

	public abstract ShareType getShareType();

	public UpdaterIdentifier getUpdaterIdentifier() {
		return updaterIdentifier;
	}

	public void setUpdaterIdentifier(UpdaterIdentifier updaterIdentifier) {
		this.updaterIdentifier = updaterIdentifier;
	}

	public ApplicationUpdateDownload getDownload() {
		return download;
	}

	public void setDownload(ApplicationUpdateDownload download) {
		this.download = download;
	}

	public ApplicationUpdateDownload.DownloadStatus getStatus() {
		return status;
	}

	public void setStatus(ApplicationUpdateDownload.DownloadStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return updaterIdentifier == null ? 0 : updaterIdentifier.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Node other = (Node) obj;
		return updaterIdentifier == null ? other.updaterIdentifier == null : updaterIdentifier.equals(other.updaterIdentifier);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + updaterIdentifier + ", status=" + status + "]";
	}
}
