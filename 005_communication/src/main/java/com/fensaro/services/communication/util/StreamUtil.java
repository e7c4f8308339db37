package com.fensaro.services.communication.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilitarios para streams.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Descarrega o stream e forca a gravacao dos dados no disco.
     */
    public static void persistData(FileOutputStream fos) throws IOException {
        fos.flush();
        fos.getFD().sync();
    }

    /**
     * Escreve uma linha terminada por CRLF e descarrega o stream.
     */
    public static void writeLine(OutputStream saida, String linha) throws IOException {
        saida.write((linha + "\r\n").getBytes());
        saida.flush();
    }

    /**
     * Le uma linha (terminada por LF, com ou sem CR) byte a byte, sem ler alem do fim da linha.
     * @return Linha sem o terminador. No fim do stream retorna o que foi lido.
     * @throws EOFException Se o stream terminar antes de qualquer byte.
     */
    public static String readLine(InputStream entrada) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        boolean lido = false;
        while ((b = entrada.read()) >= 0) {
            lido = true;
            if (b == '\n') {
                break;
            }
            baos.write(b);
        }
        if (!lido) {
            throw new EOFException();
        }
        String ret = baos.toString();
        if (ret.endsWith("\r")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }
}
