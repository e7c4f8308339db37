package com.fensaro.services.communication.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filtro de nomes de arquivos por mascara com curingas ('*' = qualquer sequencia, '?' = um caractere).
 */
public class WildcardFilter implements FilenameFilter {

    private String mascara;

    public WildcardFilter(String mascara) {
        this.mascara = (mascara == null) ? "*" : mascara;
    }

    public boolean accept(File dir, String nome) {
        return confere(mascara, 0, nome, 0);
    }

    private static boolean confere(String m, int im, String s, int is) {
        while (im < m.length()) {
            char c = m.charAt(im);
            if (c == '*') {
                // Tenta casar o restante da mascara a partir de cada posicao
                for (int k = is; k <= s.length(); k++) {
                    if (confere(m, im + 1, s, k)) {
                        return true;
                    }
                }
                return false;
            }
            if (is >= s.length() || (c != '?' && c != s.charAt(is))) {
                return false;
            }
            im++;
            is++;
        }
        return is == s.length();
    }
}
