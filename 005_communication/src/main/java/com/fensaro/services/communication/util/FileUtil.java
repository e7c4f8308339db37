package com.fensaro.services.communication.util;

import java.io.File;
import java.io.IOException;

/**
 * Utilitarios para arquivos e caminhos.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Renomeia um arquivo ou diretorio, repetindo a tentativa ate' o tempo limite
     * (outro processo pode estar com o arquivo aberto).
     * @param origem Arquivo/diretorio a renomear.
     * @param destino Novo nome.
     * @param timeout Tempo maximo em milissegundos.
     * @return true se renomeou.
     */
    public static boolean renameFileTimeout(File origem, File destino, long timeout) {
        long limite = System.currentTimeMillis() + timeout;
        while (true) {
            if (origem.renameTo(destino)) {
                return true;
            }
            if (System.currentTimeMillis() >= limite) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Resolve um caminho informado por um cliente dentro de um diretorio raiz virtual.
     * <ul>
     * <li>caminho relativo: resolvido a partir de dirRaiz/dirAtualRelat;</li>
     * <li>caminho iniciado por '/' ou '\': resolvido a partir de dirRaiz (raiz virtual), exceto
     * se aceitarRefAbs e o caminho ja' for um caminho real dentro de dirRaiz;</li>
     * </ul>
     * @param caminho Caminho informado (vazio = diretorio atual).
     * @param dirRaiz Diretorio raiz (caminho canonico).
     * @param dirAtualRelat Diretorio atual, relativo a dirRaiz ("" = raiz).
     * @param caseSensitive Se o sistema de arquivos diferencia maiusculas/minusculas.
     * @param aceitarRefAbs Se aceita caminhos absolutos reais que estejam dentro de dirRaiz.
     * @return Caminho canonico dentro de dirRaiz, ou null se o caminho sair da raiz ou for invalido.
     */
    public static String obterCaminhoCanonicoVirtual(String caminho, String dirRaiz, String dirAtualRelat,
                                                      boolean caseSensitive, boolean aceitarRefAbs) {
        if (caminho == null || dirRaiz == null) {
            return null;
        }
        if (dirAtualRelat == null) {
            dirAtualRelat = "";
        }
        try {
            String raiz = new File(dirRaiz).getCanonicalPath();
            File arq = null;
            if (aceitarRefAbs && new File(caminho).isAbsolute()) {
                String real = new File(caminho).getCanonicalPath();
                if (dentroDe(real, raiz, caseSensitive)) {
                    arq = new File(real);
                }
            }
            if (arq == null) {
                if (caminho.startsWith("/") || caminho.startsWith("\\")) {
                    arq = new File(raiz, caminho.substring(1));
                } else {
                    arq = new File(new File(raiz, dirAtualRelat), caminho);
                }
            }
            String ret = arq.getCanonicalPath();
            return dentroDe(ret, raiz, caseSensitive) ? ret : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean dentroDe(String caminho, String raiz, boolean caseSensitive) {
        if (!caseSensitive) {
            caminho = caminho.toUpperCase();
            raiz = raiz.toUpperCase();
        }
        if (caminho.equals(raiz)) {
            return true;
        }
        String prefixo = raiz.endsWith(File.separator) ? raiz : raiz + File.separator;
        return caminho.startsWith(prefixo);
    }

    /**
     * Obtem a mascara de arquivos (com '*' ou '?') do final de um caminho.
     * @param caminho Caminho (ex.: "dir/*.txt").
     * @return A mascara (ex.: "*.txt"), ou null se o ultimo elemento nao tiver curingas.
     */
    public static String obterMascaraArquivo(String caminho) {
        if (caminho == null) {
            return null;
        }
        int pos = Math.max(caminho.lastIndexOf('/'), caminho.lastIndexOf('\\'));
        String ultimo = caminho.substring(pos + 1);
        if (ultimo.indexOf('*') >= 0 || ultimo.indexOf('?') >= 0) {
            return ultimo;
        }
        return null;
    }
}
