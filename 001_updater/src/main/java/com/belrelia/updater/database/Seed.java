package com.belrelia.updater.database;

public class Seed extends Node {

  /**
   * Obtém o comportamento deste node: 'seeding server'
   */
  @Override
  public ShareType getShareType() {
    // Every Seed reports SEED; the share type is fixed.
    return ShareType.SEED;
  }

}
