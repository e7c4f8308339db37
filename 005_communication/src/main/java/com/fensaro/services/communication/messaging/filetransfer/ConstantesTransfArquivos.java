package com.fensaro.services.communication.messaging.filetransfer;

/**
 * Interface com constantes comuns 'a comunicacao cliente x servidor.
 */
public interface ConstantesTransfArquivos
{
	/**
	 * Identifica conexao de comandos.
	 */
	int CONEXAO_TRANSF_ARQ_CMD = 1;
	/**
	 * Identifica conexao de dados.
	 */
	int CONEXAO_TRANSF_ARQ_DAD = 2;
}
