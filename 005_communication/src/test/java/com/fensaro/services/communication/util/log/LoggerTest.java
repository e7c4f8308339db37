/*
 * Starts the logger writing files in a temp directory, with base name teste, a 64 kB limit and 2
 * archives kept. It then writes far more than the limit and polls until both zip archives exist
 * and no teste_log.tmp remains. After finalizing, it checks that only the current log and two
 * archives are left, and that the first archive holds one timestamp-named entry of at least 64 kB.
 */
package com.fensaro.services.communication.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.apoio.AuxTeste;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * Log em arquivo com rotacao: ao passar do tamanho maximo o arquivo e' comprimido em
 * &lt;nome&gt;_log&lt;n&gt;.zip, mantendo-se no maximo a quantidade configurada.
 */
public class LoggerTest {

    @Test
    public void arquivoDeLogEhRotacionadoEComprimido() throws Exception {
        File dir = AuxTeste.dirTemp("log");
        Logger.iniciar(false, true, dir.getPath(), "teste", 64, 2);
        StringBuffer linha = new StringBuffer();
        // Each line is the index, a space and 100 x's, about 105 bytes, so 3000 lines pass 64 kB
        // several times.
        for (int i = 0; i < 100; i++) {
            linha.append('x');
        }
        // ~330 kB: varias rotacoes de 64 kB
        for (int i = 0; i < 3000; i++) {
            Logger.println(i + " " + linha);
        }
        Logger.println("ultima linha");

        File zip0 = new File(dir, "teste_log0.zip");
        File zip1 = new File(dir, "teste_log1.zip");
        // Archives may appear after println returns, so the loop polls every 50 ms for up to 10 s.
        long limite = System.currentTimeMillis() + 10000;
        while (!(zip0.isFile() && zip1.isFile() && !new File(dir, "teste_log.tmp").exists())
               && System.currentTimeMillis() < limite) {
            Thread.sleep(50);
        }
        Logger.finalizar();

        assertTrue(zip0.isFile() && zip1.isFile());
        String[] arqs = dir.list();
        // Exactly three entries, teste.log plus two zips, show that older archives were removed;
        // the message lists the names found.
        assertEquals(java.util.Arrays.asList(arqs).toString(), 3, arqs.length);
        File log = new File(dir, "teste.log");
        // The current log must be non-empty and at most 64 kB plus 200 bytes of slack for a final
        // line.
        assertTrue(log.length() > 0 && log.length() < 64 * 1024 + 200);

        ZipFile zf = new ZipFile(zip0);
        try {
            ZipEntry e = (ZipEntry) zf.entries().nextElement();
            assertTrue(e.getName(), e.getName().matches("teste_log_\\d{8}_\\d{6}\\.log"));
            assertTrue(e.getSize() >= 64 * 1024);
        } finally {
            zf.close();
        }
    }
}
