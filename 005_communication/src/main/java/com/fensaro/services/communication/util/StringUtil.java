package com.fensaro.services.communication.util;

import java.util.StringTokenizer;

/**
 * Utilitarios para strings.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Completa a string com o caractere informado ate' o tamanho pedido.
     * Strings ja' maiores ou iguais ao tamanho sao retornadas sem alteracao.
     * @param str String original (nula equivale a "").
     * @param tamanho Tamanho final.
     * @param caractere Caractere de preenchimento.
     * @param esquerda Se verdadeiro preenche a' esquerda (ex.: zeros a' esquerda), senao a' direita.
     */
    public static String completaString(String str, int tamanho, char caractere, boolean esquerda) {
        if (str == null) {
            str = "";
        }
        int falta = tamanho - str.length();
        if (falta <= 0) {
            return str;
        }
        StringBuffer sb = new StringBuffer(tamanho);
        if (!esquerda) {
            sb.append(str);
        }
        for (int i = 0; i < falta; i++) {
            sb.append(caractere);
        }
        if (esquerda) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Separa os argumentos de uma linha de comando pelos espacos em branco.
     * @param linha Linha (ex.: "SITE SOURCETIME 20240101120000" -> 3 argumentos).
     * @return Argumentos, o comando primeiro; vazio se a linha nao tiver argumentos.
     */
    public static String[] separarArgumentos(String linha) {
        if (linha == null) {
            return new String[0];
        }
        StringTokenizer st = new StringTokenizer(linha);
        String[] ret = new String[st.countTokens()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = st.nextToken();
        }
        return ret;
    }
}
