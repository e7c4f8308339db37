package com.fensaro.services.communication.messaging.filetransfer.ftp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Classe com informacoes sobre um arquivo (data, nome, tamanho, tipo e 
 * link).</p>
 * <p>Esta classe nao tem funcoes uteis para o usuario alem de tipificar 
 * as entradas no retorno.<br></p>
 * 
 */
public final class InfoArq {
	
	// Indica um arquivo
	public static final int TIPO_ARQUIVO   = 0;
	// Indica um diretorio
	public static final int TIPO_DIRETORIO = 1;
	// Indica um link
	public static final int TIPO_LINK      = 3;
	// Data da ultima modificacao
	private Date            data;
	// Link
	private String          link           = null;
	// Nome do arquivo ou diretorio
	private String          nome;
	// Tamanho em bytes
	private long            tamanho;
	// Tipo (arquivo, diretorio ou link)
	private int             tipo;

	public void setData(Date data) {
		this.data = data;
	}

	public Date getData() {
		return data;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNome() {
		return nome;
	}

	public void setTamanho(long tamanho) {
		this.tamanho = tamanho;
	}

	public long getTamanho() {
		return tamanho;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getTipo() {
		return tipo;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Retorna os dados formatados (mesmo formato de uma listagem de diretorio) e 
	 * nao tem a menor serventia.<br>
	 * <p>Esse metodo esta aqui apenas para facilitar o debug.</p>
	 */
	public String toString() {
		// A new formatter on each call, because SimpleDateFormat keeps mutable state and is not
		// thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");

		String strData          = format.format(data);
		// The size is padded to 12 characters and right-aligned by the substring below. For
		// example, 4096 becomes 8 spaces followed by "4096".
		String strTam           = new StringBuffer().append("            ")
                .append(tamanho)
                .toString();

		// A size longer than 12 digits keeps only its last 12.
		strTam = strTam.substring(strTam.length() - 12);

		String strTipo;
    
		// Directories get a "/" suffix and links get "->". The link target itself is not printed.
		if (tipo == TIPO_DIRETORIO) {
			strTipo = "/";
		} else if (tipo == TIPO_LINK) {
			strTipo = "->";
		} else {
			strTipo = "";
		}

		return new StringBuffer().append(strData)
                                 .append("  ")
                                 .append(strTam)
                                 .append("  ")
                                 .append(nome)
                                 .append(strTipo)
                                 .toString();
	}
}
