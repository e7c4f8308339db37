package com.fensaro.services.communication.util;

/**
 * Conversoes entre tipos numericos e vetores de bytes (ordem big-endian).
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /** Converte um long em 8 bytes, o mais significativo primeiro. */
    public static byte[] longToByteArray(long valor) {
        byte[] ret = new byte[8];
        for (int i = 7; i >= 0; i--) {
            ret[i] = (byte) (valor & 0xFF);
            valor >>>= 8;
        }
        return ret;
    }

    /** Converte ate' 8 bytes (o mais significativo primeiro) em um long. */
    public static long byteArrayToLong(byte[] num) {
        long ret = 0;
        int tam = Math.min(num.length, 8);
        for (int i = 0; i < tam; i++) {
            ret = (ret << 8) | (num[i] & 0xFF);
        }
        return ret;
    }
}
