package com.belrelia.updater.database;

/**
 * Possíveis status de executar uma operação de rollback.
 */
public enum RollbackStatus {

  /**
   * Rollback está pronto a ser executado, porém nunca foi tentado executá-lo.
   */
  READY,

  /**
   * O Rollback foi calculado e sua execução foi bem sucedida.
   */
  ROLLBACKED,

  /**
   * O Rollback foi calculado, mas houve uma falha durante sua execução.
   */
  ERROR,

  /**
   * Não há scripts de rollback a serem executados (nenhum arquivo de rollback).
   */
  UNNECESSARY,
  
  /**
   * Rollback cancelado pelo usuário.
   */
  CANCELLED
  
}
