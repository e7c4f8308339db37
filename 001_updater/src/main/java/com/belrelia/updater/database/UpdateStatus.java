package com.belrelia.updater.database;

/**
 * Status de um agendamento de atualização. O ordinal é gravado no banco (UPDATE_SCHEDULE.STATUS),
 * então a ordem não pode mudar: NEW é o primeiro (0).
 */
public enum UpdateStatus {

	/** Agendada; aguardando o download do pacote (e dependências). */
	NEW,

	/** Pacote baixado e válido; pronta para ser instalada na data agendada. */
	READY,

	/** Instalada com sucesso. */
	INSTALLED,

	/** Falha na instalação (ou pacote não baixado a tempo). */
	ERROR,

	/** Cancelada pelo usuário. */
	CANCELLED,

	/** Tornou-se desnecessária (versão mais nova instalada ou rollback). */
	UNNECESSARY
}
