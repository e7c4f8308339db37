/*
 * Accepts a file name when it ends with any of the given suffixes. A null array becomes empty, so
 * every name is rejected, and null entries are skipped.
 */
package com.fensaro.services.communication.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filtro de nomes de arquivos pelas extensoes informadas (ex.: ".msg").
 */
public class FiltroExtensaoArquivo implements FilenameFilter {

    private String[] extensoes;

    public FiltroExtensaoArquivo(String[] extensoes) {
        this.extensoes = (extensoes == null) ? new String[0] : extensoes;
    }

    public boolean accept(File dir, String nome) {
        for (int i = 0; i < extensoes.length; i++) {
            if (extensoes[i] != null && nome.endsWith(extensoes[i])) {
                return true;
            }
        }
        return false;
    }
}
