/*
 * Writes log lines to <dir>/<name>.log through a PrintWriter and checks the file size after each
 * line ending. When the size reaches the limit, the numbered zip archives are shifted up by one,
 * the main file is closed and handed to a background thread, and a new main file is opened in its
 * place. The thread renames the closed file to <name>_log.tmp, zips it into archive index 0 under
 * a timestamped entry name, and deletes the temp file if that works. Path, base name, archive
 * count and the open read stream are held in static fields, so the writer and its thread share
 * them, and constructing a new writer replaces them.
 */
package com.fensaro.services.communication.util.log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every println variant ends in println(), and that is the only place the size is checked, so
 * plain print calls never roll the file.
 */
class LogFileWriter
        extends
            PrintWriter
{

    private static final String EXTENSAO_LOG = ".log";
    private static final String EXTENSAO_ZIP = ".zip";
    private static final String EXTENSAO_TMP = ".tmp";
    private static final String SUFIXO = "_log";
    /**
     * Reassigned on every open, so after a rollover it names the newly created main file.
     */
    private static File arqPrincipal = null;
    /**
     * Never read from, so available() reports the bytes written so far and serves as the file
     * size.
     */
    private static FileInputStream inArqPrincipal;
    private static String caminhoLog = null;
    private static String nomeArqLog = null;
    /**
     * Byte limit for rollover; zero or less disables it.
     */
    private long tamMaxLog = 0;
    /**
     * Number of zip archives kept, with indices 0 to maxArqRolados-1; zero or less disables
     * rollover.
     */
    private static int maxArqRolados = 0;
    /**
     * One '0' for each decimal digit of maxArqRolados, used as the fixed width when padding
     * archive indices.
     */
    private static String digitosZero = "";
    private ThreadCompressaoLog thdCompressao;

    /**
     * Holds at most one pending file in origem and zips it while holding its own monitor, so a new
     * rollover cannot rename the main file to the temp name until the previous compression has
     * finished and run() is back in wait().
     */
    static class ThreadCompressaoLog
            extends
                Thread
    {

        /**
         * File waiting to be zipped, or null when idle; it is set under the monitor and cleared by
         * run() after zipping.
         */
        private File origem;
        private Date dataOrigem;
        private SimpleDateFormat sdf;
        private boolean processa;
        private final LogFileWriter escritor;

        public ThreadCompressaoLog(final LogFileWriter escritor)
        {
            this.escritor = escritor;
            this.origem = null;
            this.dataOrigem = null;
            this.sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            this.processa = true;

            String caminho = caminhoLog;
            if (!caminho.endsWith(File.separator))
                caminho += File.separator;
            // A leftover temp file means an earlier run stopped before compressing it, so it is
            // queued here and run() zips it first as the new archive 0, which is why the existing
            // archive 0 is deleted.
            File tmpArq = new File(caminho + nomeArqLog + SUFIXO + EXTENSAO_TMP);

            // Se existe arquivo temporario de uma compressao anterior, precisa terminar!
            if (tmpArq.exists())
            {
                File destino = obterArquivoIndice(0);
                try
                {
                    destino.delete();
                }
                catch (Exception ex)
                {
                    // nao faz nada
                }
                this.origem = tmpArq;
                try
                {
                    // The entry timestamp comes from the file's last modification time and falls
                    // back to now if reading it fails.
                    this.dataOrigem = new Date(origem.lastModified());
                }
                catch (Throwable th)
                {
                    this.dataOrigem = new Date();
                }
            }
        }

        /**
         * Called by rolarArquivos() after the main file is closed. It renames the file to the temp
         * name and wakes run(), or zips it on the calling thread when the rename fails.
         */
        public void comprimirLogPrincipal()
        {
            synchronized (this)
            {
                String caminho = caminhoLog;
                if (!caminho.endsWith(File.separator))
                    caminho += File.separator;
                File tmpArq = new File(caminho + nomeArqLog + SUFIXO + EXTENSAO_TMP);

                try
                {
                    // Removes a temp file left by a failed compression so it does not collide with
                    // the rename below.
                    tmpArq.delete();
                }
                catch (Exception ex)
                {
                    // nao faz nada
                }
                boolean renomeado = false;
                try
                {
                    renomeado = arqPrincipal.renameTo(tmpArq);
                }
                catch (Exception ex)
                {
                    // nao faz nada
                }
                if (!renomeado)
                {
                    // The main file is closed here, so it is zipped directly into index 0 and
                    // deleted on success, letting the new main file start empty.
                    zipFile(arqPrincipal, nomeArqLog + SUFIXO + '_'
                            + this.sdf.format(new Date(arqPrincipal.lastModified()))
                            + EXTENSAO_LOG, obterArquivoIndice(0));
                    return;
                }
                this.origem = tmpArq;
                try
                {
                    this.dataOrigem = new Date(origem.lastModified());
                }
                catch (Throwable th)
                {
                    this.dataOrigem = new Date();
                }
                // Wakes run(), which can only continue once this block exits and releases the
                // monitor.
                notifyAll();
            }
        }

        /**
         * Left-pads with zeros to exactly qtdDigitos characters by writing digits from the right,
         * e.g. (7, 3) gives "007"; higher digits that do not fit are dropped, so (1234, 2) gives
         * "34".
         */
        String formataInt(int valor, int qtdDigitos)
        {
            byte[] b = new byte[qtdDigitos];
            for (int i = qtdDigitos - 1; i >= 0; b[i--] = (byte) ((valor % 10) + '0'), valor /= 10)
                ;
            return new String(b);
        }

        /**
         * origem is checked before every wait(), so a file queued before this thread first takes
         * the monitor, such as a leftover temp file, is still processed; wait() releases the
         * monitor so comprimirLogPrincipal can enter.
         */
        public void run()
        {
            synchronized (this)
            {
                while (processa)
                {
                    if (origem != null)
                    {
                        // Produces a yyyyMMdd_HHmmss stamp, so base name app gives an entry named
                        // app_log_<stamp>.log.
                        String data = this.sdf
                                .format(this.dataOrigem,
                                        new StringBuffer(),
                                        new FieldPosition(0)).toString();
                        String caminho = caminhoLog;
                        if (!caminho.endsWith(File.separator))
                            caminho += File.separator;
                        String nomeNoZip = nomeArqLog + SUFIXO + '_' + data
                                + EXTENSAO_LOG;

                        File destino = obterArquivoIndice(0);
                        // Archive 0 has been freed by the shift in rolarArquivos, or is simply
                        // overwritten when only one archive is kept.
                        zipFile(this.origem, nomeNoZip, destino);
                        origem = null;
                    }

                    try
                    {
                        wait();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }

        /**
         * Writes origen as the single entry of a new zip at destino, overwriting any existing
         * file, and deletes origen only when copying and closing both succeed; after a failure the
         * source stays in place.
         */
        private synchronized void zipFile(final File origen,
                final String nomeEntry, final File destino)
        {
            Exception erro = null;
            BufferedInputStream bis = null;
            ZipOutputStream out = null;
            try
            {
                FileInputStream fi = new FileInputStream(origen);
                bis = new BufferedInputStream(fi);
                FileOutputStream fo = new FileOutputStream(destino);
                BufferedOutputStream bos = new BufferedOutputStream(fo);
                out = new ZipOutputStream(bos);

                byte[] buffer = new byte[10240];
                int count = 0;
                ZipEntry entry = new ZipEntry(nomeEntry);

                out.putNextEntry(entry);
                while ((count = bis.read(buffer, 0, buffer.length)) != -1)
                    out.write(buffer, 0, count);
            }
            catch (Exception ex)
            {
                System.out.println("LogWriter -> erro comprimindo log!");
                erro = ex;
            }
            finally
            {
                try
                {
                    if (bis != null)
                        bis.close();
                }
                catch (Exception ex)
                {
                }
                try
                {
                    // Closing the zip stream completes the entry and the archive, so a failure
                    // here also keeps the source.
                    if (out != null)
                        out.close();
                }
                catch (Exception ex)
                {
                    erro = ex;
                }
                if (erro == null)
                {
                    try
                    {
                        origen.delete();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }

        /**
         * Clears the loop flag and wakes run() so it exits; if a compression is running, notify
         * waits until it finishes and run() is back in wait().
         */
        public void finaliza()
        {
            processa = false;
            synchronized (this)
            {
                notify();
            }
        }
    }

    public LogFileWriter(final String caminhoLog, final String arqLog,
                         final long tamMaxLog, final int maxArqRolados)
            throws
                Exception
    {
        // The file is opened in a static helper because super() must come first; autoflush is on,
        // so each println also flushes.
        super(abrirArquivoDeLog(caminhoLog, arqLog), true);
        LogFileWriter.caminhoLog = caminhoLog;
        LogFileWriter.nomeArqLog = arqLog;
        this.tamMaxLog = tamMaxLog;
        LogFileWriter.maxArqRolados = maxArqRolados;

        // For example, 5 archives give one digit and 10 or 99 give two.
        digitosZero = "";
        for (int i = maxArqRolados; i > 0; i /= 10)
            digitosZero += '0';

        // Started only after the static fields are set, because the thread's constructor reads
        // them to find a leftover temp file.
        thdCompressao = new ThreadCompressaoLog(this);
        thdCompressao.start();
    }

    public synchronized void flush()
    {
        super.flush();
    }

    /**
     * Any error during the size check or rollover is swallowed, so writing a line never fails
     * because of rotation.
     */
    public synchronized void println()
    {
        super.println();
        try
        {
            verificarRolagem();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Each typed variant prints and then calls println() instead of relying on the inherited
     * version, so every line passes through the size check.
     */
    public synchronized void println(boolean x)
    {
        print(x);
        println();
    }

    public synchronized void println(char x)
    {
        print(x);
        println();
    }

    public synchronized void println(char[] x)
    {
        print(x);
        println();
    }

    public synchronized void println(double x)
    {
        print(x);
        println();
    }

    public synchronized void println(float x)
    {
        print(x);
        println();
    }

    public synchronized void println(int x)
    {
        print(x);
        println();
    }

    public synchronized void println(long x)
    {
        super.print(x);
        println();
    }

    public synchronized void println(short x)
    {
        super.print(x);
        println();
    }

    public synchronized void println(String x)
    {
        super.print(x);
        println();
    }

    public synchronized void println(Object x)
    {
        super.print(x);
        println();
    }

    private synchronized void verificarRolagem()
            throws
                Exception
    {
        // With a 65536-byte limit, the first line ending at or past 65536 bytes triggers a
        // rollover.
        if ((tamMaxLog > 0) && (maxArqRolados > 0))
            if (inArqPrincipal.available() >= tamMaxLog)
            {
                Writer w = rolarArquivos();
                // close() in rolarArquivos cleared the inherited out field, and assigning the new
                // writer reopens this PrintWriter on the new file.
                out = w;
            }
    }

    /**
     * Creates the directory if needed, then opens the main file for appending and a read stream on
     * it, and stores both in static fields; if the read stream fails, the writer is closed before
     * rethrowing.
     */
    private static Writer abrirArquivoDeLog(final String caminhoLog,
            final String nomebaseLog)
            throws
                Exception
    {
        String caminho = caminhoLog;
        if (!caminho.endsWith(File.separator))
            caminho += File.separator;
        new File(caminhoLog).mkdirs();

        arqPrincipal = new File(caminho + nomebaseLog + EXTENSAO_LOG);
        Writer result = null;
        try
        {
            result = new FileWriter(arqPrincipal, true);
        }
        catch (IOException ex)
        {
            throw new Exception("Erro abrindo arquivo '" + arqPrincipal.getPath()
                    + "' para escrita!", ex);
        }

        try
        {
            inArqPrincipal = new FileInputStream(arqPrincipal);
        }
        catch (IOException ex)
        {
            result.close();
            throw new Exception("Erro abrindo arquivo '" + arqPrincipal.getPath()
                    + "' para leitura!", ex);
        }

        return result;
    }

    private synchronized Writer rolarArquivos()
            throws
                Exception
    {

        // With only one archive nothing is shifted, and archive 0 is overwritten by the next
        // compression.
        if (maxArqRolados > 1)
        {
            File origem = obterArquivoIndice(maxArqRolados - 1);
            try
            {
                origem.delete();
            }
            catch (Exception ex)
            {
                // nao faz nada
            }
        }

        // Shifts from the top down so each rename targets an index already freed, e.g. with 3
        // archives: delete 2, then 1 to 2, then 0 to 1.
        if (maxArqRolados > 1)
            for (int i = maxArqRolados - 2; i >= 0; i--)
            {
                File origem = obterArquivoIndice(i);
                File destino = obterArquivoIndice(i + 1);
                try
                {
                    origem.renameTo(destino);
                }
                catch (Exception ex)
                {
                    // nao faz nada
                }
            }

        // Closing both streams releases the main file before the compression thread renames or
        // zips it.
        flush();
        close();
        inArqPrincipal.close();

        thdCompressao.comprimirLogPrincipal();

        // The old file has been renamed or zipped and deleted, so this normally creates an empty
        // main file; if the fallback zip failed, writing appends to the old file.
        return abrirArquivoDeLog(caminhoLog, nomeArqLog);
    }

    /**
     * Builds <dir>/<name>_log<index>.zip with the index zero-padded to the width of digitosZero,
     * e.g. width 2 and index 3 give _log03.zip.
     */
    private static File obterArquivoIndice(final int indice)
    {
        String strIndice = digitosZero + indice;
        strIndice = strIndice
                .substring(strIndice.length() - digitosZero.length());
        String caminho = caminhoLog;
        if (!caminho.endsWith(File.separator))
            caminho += File.separator;
        return new File(caminho + nomeArqLog + SUFIXO + strIndice
                + EXTENSAO_ZIP);
    }

    /**
     * Stops only the compression thread; the file writer stays open.
     */
    public void finalizar()
    {
        if (thdCompressao != null)
            thdCompressao.finaliza();
    }
}
