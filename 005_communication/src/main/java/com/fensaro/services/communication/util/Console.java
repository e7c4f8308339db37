package com.fensaro.services.communication.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Leitura de dados digitados no console.
 */
public final class Console {

    private static final BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));

    private Console() {
    }

    /**
     * Mostra o texto e le uma linha.
     * @return Linha digitada, ou "" no fim da entrada.
     */
    public static String leString(String texto) {
        System.out.print(texto);
        System.out.flush();
        String ret = null;
        try {
            ret = entrada.readLine();
        } catch (IOException e) {
        }
        return (ret == null) ? "" : ret;
    }

    /**
     * Mostra o texto e le um numero inteiro, repetindo a pergunta se o valor for invalido.
     * @return Numero digitado, ou 0 no fim da entrada.
     */
    public static int leInteiro(String texto) {
        while (true) {
            System.out.print(texto);
            System.out.flush();
            String linha = null;
            try {
                linha = entrada.readLine();
            } catch (IOException e) {
            }
            if (linha == null) {
                return 0;
            }
            try {
                return Integer.parseInt(linha.trim());
            } catch (NumberFormatException e) {
                System.out.println("Valor invalido!");
            }
        }
    }
}
