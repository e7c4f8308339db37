/*
 * Runs the server side of an FTP-style command session. It reads text command lines, dispatches
 * each by verb to an exec method, and writes numbered replies built from a static template table.
 * Client paths are resolved by FileUtil.obterCaminhoCanonicoVirtual against dirRaiz and the
 * current relative directory, and a null result is handled as an invalid path. Three instance
 * fields carry REST, SITE SOURCETIME and RNFR state to the next command, because every recognised
 * command clears them on entry. RETR, STOR, LIST and NLST move data over a separate data session;
 * the command loop discards that session after each of them.
 */
package com.fensaro.services.communication.messaging.filetransfer.ftp;

import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.messaging.filetransfer.MonitorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ProvedorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.SessaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.FileUtil;
import com.fensaro.services.communication.util.StringUtil;
import com.fensaro.services.communication.util.WildcardFilter;
import com.fensaro.services.communication.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The three instance fields below hold state between consecutive commands read by
 * implProcessarComandos. They are cleared by resetSessionFlags, so a value set by one command is
 * visible only to the command that comes right after it.
 */
public final class ProvedorTransfArquivosFTP extends ProvedorTransfArquivos implements ConstantesFTP
{
    //Constantes

    /**
     * Nomes de meses
     */
    private final static String[] MONTHS =
    {
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sep",
        "Oct",
        "Nov",
        "Dec",
    };

    /**
     * Nome da classe usado como origem nas mensagens de log
     */
    private static String logSrc =
        ClassUtil.obterNomeSimplesClasse(ProvedorTransfArquivosFTP.class);

    /**
     * Nome do arquivo pra ser renomeado
     */
    private String renameFrom;

    /**
     * Deslocamento de leitura no arquivo remoto
     */
    private long restOffset;

    /**
     * Data do arquivo origem
     */
    private Date sourceTime = null;

    /**
     * Maps a reply key to its text. The key is the numeric code alone or the code plus "." and a
     * sub-id, for example "550.RETR.missing". A value may contain one "{output.msg}" placeholder,
     * which getMessage fills with the caller's text. It is filled only in the static block and is
     * only read after that.
     */
    private static HashMap templatesMsgs = new HashMap();

    /**
     * Runs once when the class loads. Codes are shared across verbs, so the sub-id is what selects
     * the wording, for example 550 CWD versus 550 RETR missing.
     */
    static
    {
        templatesMsgs.put("250.CWD", "Directory changed to {output.msg}");
        templatesMsgs.put("550.CWD", "No such directory.");
        templatesMsgs.put("257.PWD", "\"{output.msg}\" is current directory.");
        templatesMsgs.put("501.MKD", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.MKD.invalid", "{output.msg}\\: not a valid file.");
        templatesMsgs.put("550.MKD.exists", "{output.msg}\\: already exists.");
        templatesMsgs.put("550.MKD.permission", "No permission to create {output.msg}.");
        templatesMsgs.put("257.MKD", "\"{output.msg}\" created.");
        templatesMsgs.put("550.MKD", "Can't create directory {output.msg}.");
        templatesMsgs.put("501.REST", "Syntax error in parameters or arguments.");
        templatesMsgs.put("501.REST.invalid", "Not a valid marker.");
        templatesMsgs.put("501.REST.negative", "Marker can't be negative.");
        templatesMsgs.put("350.REST", "Restarting at {output.msg}. Send STORE or RETRIEVE to initiate transfer.");
        templatesMsgs.put("501.DELE", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.DELE.invalid", "Not a valid file \"{output.msg}\".");
        templatesMsgs.put("450.DELE.permission", "No permission to delete {output.msg}.");
        templatesMsgs.put("250.DELE", "Requested file action okay, deleted {output.msg}.");
        templatesMsgs.put("450.DELE", "Can't delete file {output.msg}.");
        templatesMsgs.put("150.NLST", "File status okay; about to open data connection.");
        templatesMsgs.put("425.NLST", "Can't open data connection.");
        templatesMsgs.put("426.NLST", "Data connection error.");
        templatesMsgs.put("551.NLST", "File listing failed.");
        templatesMsgs.put("501.NLST", "Syntax error in parameters or arguments.");
        templatesMsgs.put("226.NLST", "Closing data connection.");
        templatesMsgs.put("200.NOOP", "Command NOOP okay.");
        templatesMsgs.put("221.QUIT", "Goodbye.");
        templatesMsgs.put("501.RETR", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.RETR.missing", "{output.msg}\\: No such file or directory.");
        templatesMsgs.put("550.RETR.invalid", "{output.msg}\\: Not a plain file.");
        templatesMsgs.put("550.RETR.permission", "{output.msg}: Permission denied.");
        templatesMsgs.put("150.RETR", "File status okay; about to open data connection.");
        templatesMsgs.put("425.RETR", "Can't open data connection.");
        templatesMsgs.put("426.RETR", "Data connection error.");
        templatesMsgs.put("551.RETR", "{output.msg}\\: Error on input file.");
        templatesMsgs.put("226.RETR", "Transfer complete.");
        // Used for any verb the dispatcher does not recognise. The client's own verb text fills
        // the placeholder.
        templatesMsgs.put("502.not.implemented", "Command {output.msg} not implemented.");
        templatesMsgs.put("501.SIZE", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.SIZE.missing", "{output.msg}\\: No such file or directory.");
        templatesMsgs.put("550.SIZE.invalid", "{output.msg}\\: Not a plain file.");
        // The whole SIZE reply body is the placeholder, so the reply is just the code and the byte
        // count, for example "213 1024".
        templatesMsgs.put("213.SIZE", "{output.msg}");
        templatesMsgs.put("501.RMD", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.RMD.permission", "No permission to remove {output.msg}.");
        templatesMsgs.put("550.RMD.invalid", "Not a valid directory \"{output.msg}\".");
        templatesMsgs.put("250.RMD", "\"{output.msg}\" removed.");
        templatesMsgs.put("450.RMD", "Can't remove directory {output.msg}.");
        templatesMsgs.put("450.RMD.busy", "Can't remove directory {output.msg}: resource busy.");
        templatesMsgs.put("550.RMD", "Can't remove directory {output.msg}.");
        templatesMsgs.put("501.RNFR", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.RNFR", "{output.msg}\\: File unavailable.");
        templatesMsgs.put("350.RNFR", "Requested file action pending further information.");
        templatesMsgs.put("501.RNTO", "Syntax error in parameters or arguments.");
        templatesMsgs.put("503.RNTO", "Can't find the file which has to be renamed.");
        templatesMsgs.put("553.RNTO.permission", "No permission to rename.");
        templatesMsgs.put("553.RNTO.invalid", "Not a valid file name.");
        templatesMsgs.put("553.RNTO.missing", "{output.msg}\\: No such file or directory.");
        templatesMsgs.put("250.RNTO", "Requested file action okay, file renamed.");
        templatesMsgs.put("553.RNTO", "Can't rename file.");
        templatesMsgs.put("501.STOR", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.STOR.invalid", "{output.msg}\\: Invalid path.");
        templatesMsgs.put("550.STOR.permission", "{output.msg}\\: Permission denied.");
        templatesMsgs.put("150.STOR", "File status okay; about to open data connection.");
        templatesMsgs.put("425.STOR", "Can't open data connection.");
        templatesMsgs.put("426.STOR", "Data connection error.");
        templatesMsgs.put("551.STOR", "{output.msg}\\: Error on output file.");
        templatesMsgs.put("226.STOR", "Transfer complete.");
        templatesMsgs.put("226.ABOR", "ABOR command successful.");
        templatesMsgs.put("250.CDUP", "Directory changed to {output.msg}.");
        templatesMsgs.put("550.CDUP", "No such directory.");
        templatesMsgs.put("150.LIST", "File status okay; about to open data connection.");
        templatesMsgs.put("425.LIST", "Can't open data connection.");
        templatesMsgs.put("426.LIST", "Data connection error.");
        templatesMsgs.put("551.LIST", "File listing failed.");
        templatesMsgs.put("501.LIST", "Syntax error in parameters or arguments.");
        templatesMsgs.put("226.LIST", "Closing data connection.");
        templatesMsgs.put("450.LIST", "Non-existing file");
        templatesMsgs.put("501.SITE", "Syntax error in parameters or arguments.");
        templatesMsgs.put("200.SITE", "Requested action okay.");
    }

    /**
     * Obtém a mensagem correspondente ao código de retorno e ao subid.
     * 
     * @param codigo Número do código de retorno.
     * @param subId Extensão opcional do código de retorno, pra casos em que o 
     *              código de retorno possa ter o mesmo significado, mas possa 
     *              ter diferentes tipos de erro associados.
     * @param msgSaida Mensagem especifica da situação ocorrida, substitui o
     *                 padrão do código do erro.
     */
    public static String getMessage(int codigo, String subId, String msgSaida)
    {
        // The key starts as the decimal code, for example "550".
        String chave = String.valueOf(codigo);

        if (subId != null)
        {
            // A char plus a String concatenates as text, so code 550 with sub-id "RETR.missing"
            // gives the key "550.RETR.missing".
            chave += '.' + subId;
        }

        String ret = (String) templatesMsgs.get(chave);

        // When no template matches, the caller's text is returned unchanged, and it may be null.
        if (ret == null)
        {
            ret = msgSaida;
        }
        else
        {
            //Processar template da mensagem
            int i = ret.indexOf("{output.msg}");

            // Only the first placeholder is replaced, and 12 is the length of "{output.msg}". For
            // example, code 257 with sub-id "PWD" and text "/docs" yields "\"/docs\" is current
            // directory.". A null text here would be concatenated as the word "null".
            if (i >= 0)
            {
                ret = ret.substring(0, i) + msgSaida + ret.substring(i + 12);
            }
        }

        return ret;
    }

    /**
     * @see ProvedorTransfArquivos#ProvedorTransfArquivos(String,boolean)
     */
    public ProvedorTransfArquivosFTP(String dirBase, boolean aceitarRefAbsDirBase)
        throws ExcecaoTransfArquivos
    {
        super(dirBase, aceitarRefAbsDirBase);
    }

    /**
     * Reseta algms flags usadas com controle de session do servidor FTP.
     */
    private void resetSessionFlags()
    {
        // Clears the pending rename source. RNTO answers 503 unless RNFR ran as the command just
        // before it.
        renameFrom = null;
        // A zero offset means a transfer starts at the beginning of the file.
        restOffset = 0;
        // A null timestamp makes STOR leave the file's modification time alone.
        sourceTime = null;
    }

    /**
     * Processa e executa comandos recebidas do cliente sendo atendido pelo
     * provedor de arquivos.
     * 
     * @throws ExcecaoTransfArquivos Qualquer erro grave que não possa ser 
     *         analisado e reportado ao cliente como erro de comando.
     * 
     * @see ProvedorTransfArquivos#implProcessarComandos()
     */
    protected synchronized void implProcessarComandos()
        throws ExcecaoTransfArquivos
    {
        // Prefix for this method's log lines.
        String logMsg = logSrc + "::implProcessarSessaoComandos() -> ";

        // The loop runs until finalizado is set. The QUIT branch calls finalizar() after sending
        // its reply.
        while (!finalizado)
        {
            //Ler comando
            String linha = null;

            try
            {
                // Read errors are swallowed and leave linha null. A failed read therefore ends the
                // session in the same way as end of stream.
                linha = entradaCmd.readLine();
            }
            catch (Exception e)
            {
            }

            // A null line ends the loop with a normal return rather than an exception.
            if (linha == null)
            {
                Logger.println(
                    logMsg
                        + "Erro de comunicacao com cliente. "
                        + "Finalizando sessao "
                        + sessaoCmd.getIdSessaoLocal()
                        + "!");
                break;
            }

            //Separar comando dos argumentos
            String[] args = StringUtil.separarArgumentos(linha);
            // Blank lines are skipped without a reply and without clearing the session flags.
            if ((args.length == 0) || args[0].trim().equals(""))
            {
                continue;
            }

            //Identificar comando
            Logger.println(
                logMsg
                    + "Sessao "
                    + sessaoCmd.getIdSessaoLocal()
                    + " recebeu cmd '"
                    + linha
                    + "'...");

            // A fixed English locale means "list" always becomes "LIST", even under locales with
            // special case rules such as Turkish dotted i.
            String cmd = args[0].toUpperCase(java.util.Locale.ENGLISH);
            try
            {
                // Handlers receive the full token array, with the verb at index 0. After RETR,
                // LIST, NLST and STOR the data session is discarded whether or not the transfer
                // worked, so each transfer needs a fresh data session.
                if (cmd.equals("NOOP"))
                {
                    //Doing Nothing Command
                    execNOOP(args);
                }
                else if (cmd.equals("CWD"))
                {
                    //Change Working Directory Command
                    execCWD(args);

                }
                else if (cmd.equals("CDUP"))
                {
                    //Change to Parent Directory Command
                    execCDUP(args);

                }
                else if (cmd.equals("ABOR"))
                {
                    //Abort Transfer Command
                    execABOR(args);

                }
                else if (cmd.equals("SIZE"))
                {
                    //Size of the File Command
                    execSIZE(args);

                }
                else if (cmd.equals("DELE"))
                {
                    //Delete file
                    execDELE(args);

                }
                else if (cmd.equals("REST"))
                {
                    //Set Restart Parameter Command
                    execREST(args);

                }
                else if (cmd.equals("SITE"))
                {
                    //Set the sourceTime                
                    execSITE(args);

                }
                else if (cmd.equals("RETR"))
                {
                    //Retrieve File Command
                    execRETR(args);

                    //Destruir conexao de dados
                    invalidarSessaoDad();

                }
                else if (cmd.equals("LIST"))
                {
                    //List Files Command
                    execLIST(args);

                    //Destruir conexao de dados
                    invalidarSessaoDad();

                }
                else if (cmd.equals("NLST"))
                {
                    //Names List
                    execNLST(args);

                    //Destruir conexao de dados
                    invalidarSessaoDad();

                }
                else if (cmd.equals("MKD"))
                {
                    //Make Directory Command
                    execMKD(args);

                }
                else if (cmd.equals("STOR"))
                {
                    //Store File Command
                    execSTOR(args);

                    //Destruir conexao de dados
                    invalidarSessaoDad();

                }
                else if (cmd.equals("PWD"))
                {
                    //Print Working Directory Command
                    execPWD(args);

                }
                else if (cmd.equals("RNFR"))
                {
                    //Rename File Command
                    execRNFR(args);

                }
                else if (cmd.equals("RNTO"))
                {
                    //Rename To Command
                    execRNTO(args);

                }
                else if (cmd.equals("RMD"))
                {
                    //Remove Directory Command
                    execRMD(args);

                }
                else if (cmd.equals("QUIT"))
                {
                    //Close Connection Command
                    execQUIT(args);
                    // Called only after the 221 reply has been written, so the client receives the
                    // goodbye before the session ends.
                    finalizar();
                }
                else
                {
                    // Unknown verbs do not clear the session flags, so a pending REST or RNFR
                    // stays in effect.
                    Logger.println(
                        logMsg
                            + "Comando desconhecido na sessao "
                            + sessaoCmd.getIdSessaoLocal()
                            + "!");
                    // The reply echoes the verb exactly as the client typed it, not the uppercased
                    // copy.
                    sendReply(502, "not.implemented", args[0]);
                }
            }
            catch (IOException e)
            {
                // Any IOException escaping a handler, usually from writing a reply, ends both
                // sessions. It is then rethrown as ExcecaoTransfArquivos, which also leaves the
                // loop.
                invalidarSessaoDad();
                invalidarSessaoCmd();

                String strMsg = "Erro de E/S ao executar comando!";
                Logger.println(strMsg);
                Logger.println(e);

                throw new ExcecaoTransfArquivos(strMsg);
            }
        }
    }

    /** DOING NOTHING COMMAND */
    private void execNOOP(String[] args) throws IOException
    {
        // Even NOOP clears a pending REST offset, SITE time or RNFR source.
        resetSessionFlags();
        sendReply(200, "NOOP", null);
    }

    /** ABORT TRANSFER COMMAND */
    private void execABOR(String[] args) throws IOException
    {
        resetSessionFlags();

        // Drops the current data session. A later transfer then has to obtain a new one.
        invalidarSessaoDad();
        sendReply(226, "ABOR", null);
    }

    /** CHANGE CURRENT WORKING DIRECTORY COMMAND */
    private void execCWD(String[] args) throws IOException
    {
        resetSessionFlags();

        boolean sucesso = false;

        // With no argument, the current directory returns to the root, represented by an empty
        // relative path.
        if (args.length == 1)
        {
            //Voltar ao diretório raiz
            dirAtualRelat = "";
            sucesso = true;
        }
        else
        {
            // A null result means the argument could not be resolved to a path under the base
            // directory.
            String camVirtual =
                FileUtil.obterCaminhoCanonicoVirtual(
                    args[1],
                    dirRaiz,
                    dirAtualRelat,
                    caseSensitiveOS,
                    aceitarRefAbsDirBase);

            if (camVirtual != null)
            {
                // The target must exist and be a directory. A plain file fails with 550.
                sucesso = new File(camVirtual).isDirectory();
            }

            if (sucesso)
            {
                // Strips dirRaiz and its separator to store a relative path. This relies on the
                // resolved path starting with dirRaiz. For example, with dirRaiz "/srv/ftp" and
                // resolved path "/srv/ftp/in/a" the result is "in/a". An equal length means the
                // root itself, stored as "".
                dirAtualRelat =
                    (camVirtual.length() == dirRaiz.length())
                        ? ""
                        : camVirtual.substring(dirRaiz.length() + 1);
            }
        }

        //Status
        if (sucesso)
        {
            // Backslashes are turned into slashes, so a Windows-style relative path "in\a" is
            // reported as "/in/a".
            String dir = "/" + dirAtualRelat.replace('\\', '/');
            sendReply(250, "CWD", dir);
        }
        else
        {
            // The 550 CWD template has no placeholder, so no text is passed.
            sendReply(550, "CWD", null);
        }
    }

    /** CHANGE TO PARENT DIRECTORY COMMAND */
    private void execCDUP(String[] args) throws IOException
    {
        resetSessionFlags();

        // Resolves ".." from the current directory. Unlike CWD, the result is not checked to be a
        // directory before it is stored.
        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                "..",
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        // Only an unresolvable parent is reported as 550.
        if (camVirtual == null)
        {
            sendReply(550, "CDUP", null);

            return;
        }

        dirAtualRelat =
            (camVirtual.length() == dirRaiz.length())
                ? ""
                : camVirtual.substring(dirRaiz.length() + 1);

        String dir = "/" + dirAtualRelat.replace('\\', '/');
        sendReply(250, "CDUP", dir);
    }

    /** DELETE FILE COMMAND */
    private void execDELE(String[] args) throws IOException
    {
        resetSessionFlags();

        // Exactly one argument after the verb is required. Anything else gets 501.
        if (args.length != 2)
        {
            sendReply(501, "DELE", null);

            return;
        }

        boolean sucesso = false;
        File arqVirtual = null;

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                args[1],
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        if (camVirtual != null)
        {
            arqVirtual = new File(camVirtual);

            // Directories are refused here. Removing a directory goes through RMD.
            sucesso = arqVirtual.exists() && arqVirtual.isFile();
        }

        if (!sucesso)
        {
            sendReply(550, "DELE.invalid", args[1]);

            return;
        }

        // A failed delete gets 450, a temporary-failure code, rather than 550. All replies echo
        // the client's argument, not the resolved path.
        if (!arqVirtual.delete())
        {
            sendReply(450, "DELE", args[1]);

            return;
        }

        sendReply(250, "DELE", args[1]);
    }

    /** SIZE OF THE FILE COMMAND */
    private void execSIZE(String[] args) throws IOException
    {
        resetSessionFlags();

        // Requires exactly one file argument.
        if (args.length != 2)
        {
            sendReply(501, "SIZE", null);
            return;
        }

        boolean sucesso = false;
        File arqVirtual = null;

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                args[1],
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        if (camVirtual != null)
        {
            arqVirtual = new File(camVirtual);

            // Here, success only means the path resolved. Existence is checked next.
            sucesso = true;
        }

        // An unresolvable path and a non-existent file both produce 550 SIZE.missing.
        if (sucesso && arqVirtual.exists())
        {
            //Este comando so vale pra arquivos
            if (!arqVirtual.isFile())
            {
                // Directories exist but have no file size, so they get 550 SIZE.invalid.
                sendReply(550, "SIZE.invalid", args[1]);
                return;
            }

            // Sent as a decimal byte count, for example "213 1024".
            String tam = String.valueOf(arqVirtual.length());
            sendReply(213, "SIZE", tam);
        }
        else
        {
            sendReply(550, "SIZE.missing", args[1]);
        }
    }

    /** SET RESTART PARAMETER COMMAND */
    private void execREST(String[] args) throws IOException
    {
        resetSessionFlags();

        if (args.length != 2)
        {
            sendReply(501, "REST", null);

            return;
        }

        long desloc;

        try
        {
            // Values outside the long range also throw NumberFormatException and are reported as
            // an invalid marker.
            desloc = Long.parseLong(args[1]);
        }
        catch (NumberFormatException e)
        {
            sendReply(501, "REST.invalid", null);

            return;
        }

        // Zero is accepted and behaves the same as having no restart.
        if (desloc < 0)
        {
            sendReply(501, "REST.negative", null);
        }
        else
        {
            // The offset is stored after the reset has already run. It survives only until the
            // next command, which is RETR or STOR when a resume is wanted.
            sendReply(350, "REST", args[1]);

            //Definir offset
            restOffset = desloc;
        }
    }

    /** SET THE SOURCETIME */
    private void execSITE(String[] args) throws IOException
    {
        resetSessionFlags();

        // At least an extension name is required after SITE.
        if (args.length < 2)
        {
            sendReply(501, "SITE", null);
            return;
        }

        String extensao = args[1].toUpperCase(java.util.Locale.ENGLISH);

        // SOURCETIME is the only extension accepted. Any other name gets 501.
        boolean sucesso = extensao.equals("SOURCETIME");

        if (!sucesso)
        {
            sendReply(501, "SITE", null);
            return;
        }

        // This is always true at this point, because other extensions returned above.
        if (extensao.equals("SOURCETIME"))
        {
            // Requires exactly one value of 14 characters, matching the yyyyMMddHHmmss pattern.
            if ((args.length != 3) || (args[2].length() != 14))
            {
                sendReply(501, "SITE", null);
                return;
            }

            //Processar data
            try
            {
                // SimpleDateFormat is lenient by default, so an out-of-range field such as month
                // 13 rolls into the next year instead of throwing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

                //Usar UTC
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                // Stored after the reset, so only the STOR that comes next applies it to the
                // written file.
                sourceTime = sdf.parse(args[2]);
            }
            catch (ParseException e)
            {
                sendReply(501, "SITE", null);
                return;
            }
        }

        sendReply(200, "SITE", null);
    }

    /** RETRIEVE FILE COMMAND */
    private void execRETR(String[] args) throws IOException
    {
        String logMsg = logSrc + "::execRETR() -> ";

        // Read before resetSessionFlags clears it, so a REST sent just before this RETR still
        // takes effect.
        long desloc = restOffset;

        resetSessionFlags();

        if (args.length != 2)
        {
            sendReply(501, "RETR", null);
            return;
        }

        boolean sucesso = false;

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                args[1],
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        // An unresolvable path is answered with 550 and the "not a valid file" template.
        if (camVirtual == null)
        {
            sendReply(550, "MKD.invalid", args[1]);
            return;
        }

        File arqVirtual = new File(camVirtual);

        //Verificar erros
        if (!arqVirtual.exists())
        {
            // Missing files and non-files are told apart so the client gets a specific 550 text.
            sendReply(550, "RETR.missing", args[1]);
            return;
        }
        else if (!arqVirtual.isFile())
        {
            sendReply(550, "RETR.invalid", args[1]);
            return;
        }

        //Abrir arquivo pra leitura
        sendReply(150, "RETR", null);

        //Obter conexao de dados
        SessaoTransfArquivos sessaoDad = obterSessaoDad();

        // No data session means nothing can be sent, so the method replies 425 and returns without
        // opening the file.
        if (sessaoDad == null)
        {
            Logger.println(logMsg + "Erro obtendo sessao de dados!");
            sendReply(425, "RETR", null);
            return;
        }

        // The connector's output stream is the data channel the file bytes are written to.
        Conector conexao = sessaoDad.getConexao().getConector();

        //Criar canais de I/O
        RandomAccessFile raf;
        try
        {
            // Opened read-only. The file can still disappear between the existence check and this
            // call.
            raf = new RandomAccessFile(arqVirtual, "r");
        }
        catch (FileNotFoundException e)
        {
            Logger.println(logMsg + "Erro  abrindo arquivo para escrita!");
            Logger.println(logMsg + e.getMessage());

            sendReply(550, "RETR.missing", args[1]);

            return;
        }

        //Deslocar leitura
        if (desloc > 0)
        {
            Logger.println(
                logMsg
                    + "Continuando transferencia a partir do "
                    + "deslocamento "
                    + desloc
                    + "...");

            try
            {
                // RandomAccessFile allows seeking past the end without error. With a 1000-byte
                // file and REST 1500, qtdBytes becomes -500; copyStream treats that as unbounded
                // and stops at the immediate end of file, so nothing is sent.
                raf.seek(desloc);
            }
            catch (IOException e)
            {
                Logger.println(logMsg + "Erro: " + e.getMessage());
                // If seek fails, the pointer is still at 0, so the whole file is sent and the byte
                // count is computed from zero.
                desloc = 0;
            }
        }

        //Copiar conteúdo
        sucesso = false;

        FileInputStream fis = null;
        // Taken once, before copying. For a 1000-byte file with REST 400, 600 bytes are copied and
        // 400 are counted as already transferred.
        long tamArqLocal = arqVirtual.length();

        try
        {
            // The stream shares raf's file descriptor and position, so reading starts at the
            // sought offset.
            fis = new FileInputStream(raf.getFD());
            // Passing false means a read failure is a local file error, while a write failure is a
            // network error that drops the command session. No monitor is passed.
            copyStream(
                false,
                args[1],
                fis,
                conexao.getFluxoSaida(),
                tamArqLocal - desloc,
                desloc,
                null);
            sucesso = true;
        }
        catch (ExcecaoConexaoNaoEstabelecida e)
        {
            // Raised when the data connection is reported as not established. The command session
            // is dropped before the 426 reply is attempted.
            invalidarSessaoCmd();
            Logger.println(
                logMsg + "Erro comunicacao com servidor.\n" + "Desconectado!");
            sendReply(426, "RETR", args[1]);
        }
        catch (Exception e)
        {
            // Covers the ExcecaoTransfArquivos thrown by copyStream as well, giving 551.
            sendReply(551, "RETR", args[1]);
        }
        finally
        {
            try
            {
                // Both objects share one descriptor. Each close is attempted separately and its
                // errors ignored, so a failure in the first does not skip the second.
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                raf.close();
            }
            catch (Exception e)
            {
            }
        }

        //Status
        if (sucesso)
        {
            // The 226 reply is sent only when the copy completed. On failure the error reply has
            // already been sent above.
            Logger.println(logMsg + "Transferencia concluida.");
            sendReply(226, "RETR", args[1]);
        }
        else
        {
            Logger.println(logMsg + "Erro transferindo arquivo!");
        }
    }

    /** LIST FILES COMMAND */
    private void execLIST(String[] args) throws IOException
    {
        String logMsg = logSrc + "::execLIST() -> ";

        resetSessionFlags();

        // Takes zero or one argument. No argument lists everything in the current directory.
        if (args.length > 2)
        {
            sendReply(501, "LIST", null);
            return;
        }

        // A missing argument becomes "*", which selects every entry.
        String arqOri = (args.length == 1) ? "*" : args[1];

        String mascara = FileUtil.obterMascaraArquivo(arqOri);
        int tam = arqOri.length() - ((mascara == null) ? 0 : mascara.length());

        String arq = (tam == 0) ? "" : arqOri.substring(0, tam);
        File arqVirtual = null;

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                arq,
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        if (camVirtual != null)
        {
            arqVirtual = new File(camVirtual);
        }

        // A missing or unresolvable target gets 450 before any 150 is sent.
        if ((arqVirtual == null) || !arqVirtual.exists())
        {
            sendReply(450, "LIST", null);
            return;
        }

        //Iniciar comando
        sendReply(150, "LIST", null);

        //Obter conexao de dados
        OutputStream saidaDad = null;

        // Failures while getting the data stream are swallowed. They leave saidaDad null, which
        // leads to the 425 reply below.
        SessaoTransfArquivos sDad = obterSessaoDad();
        if (sDad != null)
        {
            try
            {
                saidaDad = sDad.getConexao().getConector().getFluxoSaida();
            }
            catch (Exception e)
            {
            }
        }

        if (saidaDad == null)
        {
            Logger.println(logMsg + "Erro obtendo sessao de dados!");
            sendReply(425, "LIST", null);
            return;
        }

        String[] linhasList = null;

        try
        {
            //Obter lista de arquivos
            if (arqVirtual.isFile() && (mascara == null))
            {
                linhasList = new String[] { createListLine(arqVirtual)};
            }
            else
            {
                WildcardFilter filtro = new WildcardFilter((mascara == null) ? "*" : mascara);
                // listFiles returns null when the target is not a directory or cannot be read.
                // linhasList then stays null and an empty listing is sent.
                File[] arqs = arqVirtual.listFiles(filtro);

                if (arqs != null)
                {
                    linhasList = new String[arqs.length];

                    for (int i = 0; i < arqs.length; i++)
                    {
                        linhasList[i] = createListLine(arqs[i]);
                    }
                }
            }

        }
        catch (Throwable t)
        {
            Logger.println(logMsg + "Erro obtendo lista de arquivos!");
            Logger.println(t);
            sendReply(450, "LIST", null);

            return;
        }

        //Enviar lista de arquivos
        try
        {
            // Code 0 makes formatReply write bare lines, each ending in CRLF, with no reply code.
            // A null list produces an empty payload. getBytes uses the platform's default charset.
            saidaDad.write(formatReply(0, "LIST", linhasList).getBytes());
            saidaDad.flush();
        }
        catch (SocketException e)
        {
            Logger.println(logMsg + "Erro escrevendo na sessao de dados!");
            sendReply(426, "LIST", null);
            throw e;
        }
        catch (IOException e)
        {
            Logger.println(logMsg + "Erro de I/O na sessao de dados!");
            sendReply(551, "LIST", null);
            throw e;
        }

        //Concluir comando
        sendReply(226, "LIST", null);
    }

    /** NAMES LIST COMMAND */
    private void execNLST(String[] args) throws IOException
    {
        String logMsg = logSrc + "::execNLST() -> ";

        resetSessionFlags();

        if (args.length > 2)
        {
            sendReply(501, "NLST", null);
            return;
        }

        // Like LIST, a missing argument means "*".
        String arqOri = (args.length == 1) ? "*" : args[1];

        // The prefix before the mask is resolved as the directory or file to name.
        String mascara = FileUtil.obterMascaraArquivo(arqOri);
        int tam = arqOri.length() - ((mascara == null) ? 0 : mascara.length());

        String arq = (tam == 0) ? "" : arqOri.substring(0, tam);
        File arqVirtual = null;

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                arq,
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        // Unlike LIST, an unresolvable path gets 551 and existence is not checked. A non-existent
        // directory therefore reaches list(), which returns null.
        if (camVirtual != null)
        {
            arqVirtual = new File(camVirtual);
        }
        else
        {
            //Nenhum arquivo encontrado
            sendReply(551, "NLST", null);
            return;
        }

        //Iniciar comando
        sendReply(150, "NLST", null);

        //Obter conexao de dados
        OutputStream saidaDad = null;

        // Same data-stream lookup as LIST. Any failure leads to 425.
        SessaoTransfArquivos sDad = obterSessaoDad();
        if (sDad != null)
        {
            try
            {
                saidaDad = sDad.getConexao().getConector().getFluxoSaida();
            }
            catch (Exception e)
            {
            }
        }

        if (saidaDad == null)
        {
            Logger.println(logMsg + "Erro obtendo sessao de dados!");
            sendReply(425, "NLST", null);
            return;
        }

        String[] nomesArq = null;

        try
        {
            //Obter lista de arquivos
            if (arqVirtual.isFile() && (mascara == null))
            {
                // A single named file is reported by its bare name, not its path.
                nomesArq = new String[] { arqVirtual.getName()};
            }
            else
            {
                WildcardFilter filtro = new WildcardFilter((mascara == null) ? "*" : mascara);
                // list() returns names only, filtered by the mask, or null when the target is not
                // a directory.
                nomesArq = arqVirtual.list(filtro);
            }
        }
        catch (Throwable t)
        {
            Logger.println(logMsg + "Erro obtendo lista de arquivos!");
            Logger.println(t);
            sendReply(551, "NLST", null);

            return;
        }

        //Enviar lista de arquivos
        try
        {
            // Names are logged before they are sent.
            Logger.println(logMsg + "Arquivos encontrados:");
            Logger.println(Logger.LINHA_SEP);

            //list() retorna null se o caminho nao for um diretorio
            if (nomesArq != null)
            {
                for (int i = 0; i < nomesArq.length; i++)
                {
                    Logger.println(nomesArq[i]);
                }
            }

            Logger.println(Logger.LINHA_SEP);

            // Names are written one per line with CRLF and no reply code.
            saidaDad.write(formatReply(0, "NLST", nomesArq).getBytes());
            saidaDad.flush();
        }
        catch (SocketException e)
        {
            Logger.println(logMsg + "Erro escrevendo na sessao de dados!");
            sendReply(426, "NLST", null);
            throw e;
        }
        catch (IOException e)
        {
            Logger.println(logMsg + "Erro de I/O na sessao de dados!");
            sendReply(551, "NLST", null);
            throw e;
        }

        //Concluir comando
        sendReply(226, "NLST", null);
    }

    /** MAKE DIRECTORY COMMAND */
    private void execMKD(String[] args) throws IOException
    {
        resetSessionFlags();

        //Validar parametros
        if (args.length != 2)
        {
            // Requires exactly one directory name.
            sendReply(501, "MKD", null);
            return;
        }

        //Obter caminho do arquivo
        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                args[1],
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        // An unresolvable name gets 550 with the invalid-file text.
        if (camVirtual == null)
        {
            sendReply(550, "MKD.invalid", args[1]);

            return;
        }

        File arqVirtual = new File(camVirtual);

        // Any existing entry, file or directory, blocks creation.
        if (arqVirtual.exists())
        {
            sendReply(550, "MKD.exists", args[1]);
            return;
        }

        //Criar diretorio
        boolean sucesso = false;

        try
        {
            // mkdir creates only the last path component. If a parent is missing it returns false,
            // which leads to the generic 550 below.
            sucesso = arqVirtual.mkdir();
        }
        catch (SecurityException e)
        {
            // SecurityException is thrown by File.mkdir when a security manager denies the write.
            sendReply(550, "MKD.permission", args[1]);
            return;
        }

        if (!sucesso)
        {
            sendReply(550, "MKD", args[1]);
            return;
        }

        //Diretório foi criado
        sendReply(257, "MKD", args[1]);
    }

    /** STORE FILE COMMAND */
    private void execSTOR(String[] args) throws IOException
    {
        String logMsg = logSrc + "::execSTOR() -> ";

        // Both values are captured before the reset. SITE SOURCETIME and REST then apply only when
        // they are the command just before STOR, and a STOR can be preceded by only one of the
        // two.
        Date tempoOri = sourceTime;
        long desloc = restOffset;

        resetSessionFlags();

        if (args.length != 2)
        {
            sendReply(501, "STOR", null);
            return;
        }

        boolean sucesso = false;

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                args[1],
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        // An unresolvable target path gets 550 before the 150 reply.
        if (camVirtual == null)
        {
            sendReply(550, "STOR.invalid", args[1]);

            return;
        }

        File arqVirtual = new File(camVirtual);

        //Gravar arquivo
        sendReply(150, "STOR", null);

        //Obter conexao de dados
        SessaoTransfArquivos sessaoDad = obterSessaoDad();
        // Without a data session nothing is received, and the existing file is left untouched.
        if (sessaoDad == null)
        {
            Logger.println(logMsg + "Erro obtendo sessao de dados!");
            sendReply(425, "STOR", null);
            return;
        }

        Conector conexao = sessaoDad.getConexao().getConector();

        //Verificar se arquivo existe, se n estiver sendo continuado
        if ((desloc == 0) && arqVirtual.isFile() && arqVirtual.exists())
        {
            // With no restart, an existing file is deleted first, so a shorter upload does not
            // leave old trailing bytes. With a restart, the file is kept and written from the
            // offset.
            Logger.println(
                logMsg + "Apagando arquivo antigo: '" + args[1] + "'...");
            arqVirtual.delete();
        }

        //Criar canais de I/O
        RandomAccessFile raf;
        try
        {
            // Mode "rw" creates the file if it does not exist.
            raf = new RandomAccessFile(arqVirtual, "rw");
        }
        catch (FileNotFoundException e)
        {
            Logger.println(logMsg + "Erro  abrindo arquivo para escrita!");
            Logger.println(logMsg + e.getMessage());

            // Failing to open the file for writing is reported as 551, an output-file error.
            sendReply(551, "STOR", args[1]);

            return;
        }

        //Deslocar posicao no arquivo
        if (desloc > 0)
        {
            Logger.println(
                logMsg
                    + "Continuando transferencia a partir do "
                    + "deslocamento "
                    + desloc
                    + "...");

            try
            {
                // Writing after a seek overwrites from that offset onward. Bytes after the last
                // written one are kept, because the file is not truncated here.
                raf.seek(desloc);
            }
            catch (IOException e)
            {
                Logger.println(logMsg + "Erro: " + e.getMessage());

                // If seek fails, the pointer stays at 0, so the upload overwrites from the start.
                desloc = 0;
            }
        }

        //Copiar dados
        sucesso = false;

        FileOutputStream fos = null;

        try
        {
            // Shares raf's descriptor and position, so writing starts at the sought offset.
            fos = new FileOutputStream(raf.getFD());
            // Passing true means read failures are network errors that drop the command session. A
            // length of -1 copies until the data stream ends.
            copyStream(
                true,
                args[1],
                conexao.getFluxoEntrada(),
                fos,
                -1l,
                desloc,
                null);
            sucesso = true;
        }
        catch (ExcecaoConexaoNaoEstabelecida e)
        {
            // Handles a data connection reported as not established. The command session is
            // dropped before the 426 reply is attempted.
            invalidarSessaoCmd();
            Logger.println(
                logMsg + "Erro comunicacao com servidor.\n" + "Desconectado!");
            sendReply(426, "STOR", args[1]);
        }
        catch (Exception e)
        {
            // Other failures during the upload get 551.
            sendReply(551, "STOR", args[1]);
        }
        finally
        {
            try
            {
                // Each close is attempted independently and its errors ignored.
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                raf.close();
            }
            catch (Exception e)
            {
            }
        }

        //Status
        if (sucesso)
        {
            // The source time is applied only after a successful copy and after the streams are
            // closed, so no later write changes the modification time again.
            if (tempoOri != null)
            {
                try
                {
                    // The result and any exception are ignored. The 226 reply does not depend on
                    // setting the time.
                    arqVirtual.setLastModified(tempoOri.getTime());
                }
                catch (Exception e)
                {
                }
            }

            Logger.println(logMsg + "Transferencia concluida.");

            sendReply(226, "STOR", args[1]);
        }
        else
        {
            Logger.println(logMsg + "Erro transferindo arquivo!");
        }
    }

    /** PRINT WORKING DIRECTORY COMMAND */
    private void execPWD(String[] args) throws IOException
    {
        resetSessionFlags();

        // Reported from the root with forward slashes; the root itself is "/".
        String dir = "/" + dirAtualRelat.replace('\\', '/');
        sendReply(257, "PWD", dir);
    }

    /** Close Connection Command */
    private void execQUIT(String[] args) throws IOException
    {
        resetSessionFlags();

        // Only the reply is sent here. The dispatcher ends the session afterwards.
        sendReply(221, "QUIT", null);
    }

    /** RENAME FILE COMMAND */
    private void execRNFR(String[] args) throws IOException
    {
        resetSessionFlags();

        // Requires exactly one source name.
        if (args.length != 2)
        {
            sendReply(501, "RNFR", null);
            return;
        }

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                args[1],
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        if (camVirtual == null)
        {
            sendReply(550, "RNFR", args[1]);

            return;
        }

        File arqVirtual = new File(camVirtual);

        // Only plain files can be rename sources. Directories and missing paths both get 550.
        if (!arqVirtual.isFile())
        {
            sendReply(550, "RNFR", args[1]);

            return;
        }

        // Stores the client's raw argument, not the resolved path. RNTO resolves it again against
        // the current directory, which cannot change in between, because any other command clears
        // renameFrom.
        renameFrom = args[1];
        sendReply(350, "RNFR", args[1]);
    }

    /** RENAME TO COMMAND */
    private void execRNTO(String[] args) throws IOException
    {
        // Does not reset at entry because it needs renameFrom. Every exit path resets, so a rename
        // source is used at most once.
        if (args.length != 2)
        {
            resetSessionFlags();
            sendReply(501, "RNTO", null);
            return;
        }

        // A missing source means the previous command was not a successful RNFR.
        if (renameFrom == null)
        {
            resetSessionFlags();
            sendReply(503, "RNTO", null);
            return;
        }

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                renameFrom,
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        // If the stored source no longer resolves, the reply is 503, the same as having no source.
        if (camVirtual == null)
        {
            resetSessionFlags();
            sendReply(503, "RNTO", null);

            return;
        }

        File arqVirtualFrom = new File(camVirtual);

        camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                args[1],
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        // An unresolvable target name gets 553 with the invalid-name text.
        if (camVirtual == null)
        {
            resetSessionFlags();
            sendReply(553, "RNTO.invalid", null);

            return;
        }

        File arqVirtualTo = new File(camVirtual);

        // The source is checked again because it may have been removed since RNFR.
        if (!arqVirtualFrom.exists())
        {
            resetSessionFlags();
            sendReply(553, "RNTO.missing", renameFrom);
            return;
        }

        // File.renameTo reports failure only by returning false, which is answered with 553.
        if (!arqVirtualFrom.renameTo(arqVirtualTo))
        {
            resetSessionFlags();
            sendReply(553, "RNTO", args[1]);
            return;
        }

        resetSessionFlags();
        sendReply(250, "RNTO", args[1]);
    }

    /** REMOVE DIRECTORY */
    private void execRMD(String[] args) throws IOException
    {
        resetSessionFlags();

        // Requires exactly one directory name.
        if (args.length != 2)
        {
            sendReply(501, "RMD", null);
            return;
        }

        String camVirtual =
            FileUtil.obterCaminhoCanonicoVirtual(
                args[1],
                dirRaiz,
                dirAtualRelat,
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        if (camVirtual == null)
        {
            sendReply(550, "RMD.invalid", args[1]);

            return;
        }

        File arqVirtual = new File(camVirtual);

        // Plain files and missing paths are refused. Files are removed with DELE.
        if (!arqVirtual.isDirectory())
        {
            sendReply(550, "RMD.invalid", args[1]);
            return;
        }

        //Validar remocao de diretorio atual
        boolean invalido =
            !dirAtualRelat.equals("")
                && (dirAtualRelat + File.separator).startsWith(
                    camVirtual.substring(Math.min(camVirtual.length(), dirRaiz.length() + 1))
                        + File.separator);

        //Verificar o diretorio root virtual de remoção
        String raiz =
            FileUtil.obterCaminhoCanonicoVirtual(
                "",
                dirRaiz,
                "",
                caseSensitiveOS,
                aceitarRefAbsDirBase);

        invalido |= camVirtual.equals(raiz);

        if (invalido)
        {
            sendReply(450, "RMD.busy", args[1]);
            return;
        }

        // Refused with 550 when the directory is not writable.
        if (!arqVirtual.canWrite())
        {
            sendReply(550, "RMD.permission", args[1]);
            return;
        }

        // File.delete only removes an empty directory. A non-empty one returns false and gets 450.
        if (!arqVirtual.delete())
        {
            sendReply(450, "RMD", args[1]);
            return;
        }

        sendReply(250, "RMD", args[1]);
    }

    /**
     * Retorna true se o caractere passado no primeiro parametro é um digito, 
     * falso caso contrário.
     */
    private static boolean isDigit(char c)
    {
        // Only ASCII digits count, unlike Character.isDigit, which also accepts other Unicode
        // digits.
        return ((c >= '0') && (c <= '9'));
    }

    /**
     * Formata codigo de transferência, o subid e a referencia da mensagem pra 
     * uma única String que bate com a linha de resposta pra este código de 
     * status.
     * 
     * @param codigo Número do código de retorno.
     * @param subId Extensão opcional do código de retorno, pra casos em que o 
     *              código de retorno possa ter o mesmo significado, mas possa 
     *              ter diferentes tipos de erro associados.
     * @param msgSaida Mensagem especifica da situação ocorrida, substitui o
     *                 padrão do código do erro.
     * 
     * @return A String correspondente ao código e as mensagens desse status.
     */
    private static String formatReply(int codigo, String subId, String msgSaida)
    {
        // Resolves the text through getMessage and wraps it as a one-line reply.
        String[] msgs = null;
        String msg = getMessage(codigo, subId, msgSaida);

        // A null message leaves msgs null, which the array overload treats as no lines.
        if (msg != null)
        {
            msgs = new String[] { msg};
        }

        return formatReply(codigo, subId, msgs);
    }

    /**
     * Formata codigo de transferência e as linhas de mensagem pra uma única
     * String que bate com a resposta pra este código de status.
     * 
     * @param codigo Número do código de retorno.
     * @param cmd Comando executado.
     * @param msgs Linhas de mensagem da resposta.
     * 
     * @return A String correspondente ao código e as mensagens desse status.
     */
    private static String formatReply(
        int codigo,
        String cmd,
        String[] msgs)
    {
        // Null is treated as an empty list.
        if (msgs == null)
        {
            msgs = new String[0];
        }

        StringBuffer sb = new StringBuffer();

        // Single line: "226 Transfer complete.\r\n". With code 0 only the text and CRLF are
        // written.
        if (msgs.length == 1)
        {
            if (codigo > 0)
            {
                sb.append(codigo);
                sb.append(" ");
            }

            sb.append(msgs[0]);
            sb.append("\r\n");

            return sb.toString();
        }

        // Multi-line replies start with the code and a hyphen and end with the code and a space.
        // Code 211 with ["a","b"] gives "211-a\r\n211 b\r\n". An empty list with a code writes
        // only "211-".
        if (codigo > 0)
        {
            sb.append(codigo);
            sb.append("-");
        }

        for (int i = 0; i < msgs.length; i++)
        {
            String line = msgs[i];

            // The code and a space go only before the last line, marking the end of the reply.
            if ((codigo > 0) && (msgs.length == (i + 1)))
            {
                sb.append(codigo);
                sb.append(" ");
            }

            // A middle line that starts with three digits gets two leading spaces, so it cannot be
            // read as a reply-code line.
            if ((i > 0) &&
                ((i + 1) < msgs.length) &&
                (line.length() > 2) &&
                isDigit(line.charAt(0)) &&
                isDigit(line.charAt(1)) &&
                isDigit(line.charAt(2)))
            {
                sb.append("  ");
            }

            sb.append(line);
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Copia dados de estrada de entrada em uma stream de saída.
     * 
     * @param download Se true então leitura da entrada considerada um problema.
     * @param nomeArq Nome do arquivo que está sendo enviado/recebido (pro caso 
     *                de necessidade de logs).
     * @param entrada Stream de entrada sobre a qual a cópia deve ser feita.
     * @param saida Stream de saída sobre a qual a cópia deve ser feita.
     * @param qtdBytes Quantidade de bytes a ser copiada até o fim do fluxo de 
     *                 entrada. Caso tenha valor negativo supoe que o tamanho é 
     *                 ilimitado e só deve ser parado quando chegar ao fim do
     *                 fluxo de entrada.
     * @param qtdTransfPrev Quantidade que já foi transferida do arquivo.
     * @param monitor Objeto monitor de transferencia desta copia.
     * 
     * @throws ExcecaoTransfArquivos Caso ocorra algum erro de leitura/escrita
     *                               na stream de entrada/saída, respectivamente.
     */
    private void copyStream(
        boolean download,
        String nomeArq,
        InputStream entrada,
        OutputStream saida,
        long qtdBytes,
        long qtdTransfPrev,
        MonitorTransfArquivos monitor)
        throws ExcecaoTransfArquivos
    {
        // Prefix for this method's log lines.
        String logMsg = logSrc + "::copyStream() -> ";

        Logger.println(logMsg + "Transferindo arquivo '" + nomeArq + "'...");

        // The session id is sent with every monitor call.
        long idSessaoLocal = sessaoCmd.getIdSessaoLocal();

        //Totais a transferir
        long totalGeral = (qtdBytes >= 0) ? (qtdTransfPrev + qtdBytes) : -1l;
        // Counting starts at the bytes already transferred, so a resumed 600 of 1000 bytes starts
        // at 40 percent. totalGeral is -1 when qtdBytes is negative, which means no limit.
        long totalTransf = qtdTransfPrev;
        // The percentage last reported. It is compared below so the monitor is called only when
        // the whole-number percentage changes.
        int ultPercent = 0;

        //Primeiro update
        if ((monitor != null) && (totalGeral >= 0))
        {
            // Both calls within this class pass a null monitor, so the progress reporting is
            // skipped there.
            monitor.statusTransfArquivo(
                idSessaoLocal,
                nomeArq,
                totalGeral,
                totalTransf);
        }

        // The buffer is reused for every chunk. Each read may fill it completely, even when fewer
        // bytes remain before the limit.
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int nBytes;

        //Transferir dados
        while ((totalGeral < 0) || (totalTransf < totalGeral))
        {
            //Ler
            try
            {
                // Returns the number of bytes read, 0, or -1 at end of stream.
                nBytes = entrada.read(buffer);
            }
            catch (IOException e)
            {
                String strMsg;

                // When download is true the input is the network, as in STOR, so a read failure
                // drops the command session. When it is false the input is a local file.
                if (download)
                {
                    invalidarSessaoCmd();
                    strMsg = "Erro recebendo dados.\n" + "Desconectado!";

                    Logger.println(logSrc + strMsg);
                }
                else
                {
                    strMsg = "Erro lendo arquivo!";
                }

                if (monitor != null)
                {
                    monitor.erroOcorridoTransfArquivo(idSessaoLocal, nomeArq);
                }

                Logger.println(logMsg + strMsg);

                throw new ExcecaoTransfArquivos(strMsg);
            }

            // End of input ends the copy normally, even if fewer than qtdBytes were copied.
            if (nBytes < 0)
            {
                //Fim de dados na entrada
                break;
            }

            // A zero-byte read waits 10 ms and tries again instead of ending the copy.
            if (nBytes == 0)
            {
                //Esperar mais dados
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                }
                continue;
            }

            //Escrever
            try
            {
                // Flushed after every chunk so data is pushed out at once.
                saida.write(buffer, 0, nBytes);
                saida.flush();

                totalTransf += nBytes;

                if ((monitor != null) && (totalGeral >= 0))
                {
                    // Integer percentage. With totalGeral 1000 and 650 transferred it is 65.
                    int percent = (int) ((totalTransf * 100) / totalGeral);

                    if (ultPercent != percent)
                    {
                        monitor.statusTransfArquivo(
                            idSessaoLocal,
                            nomeArq,
                            totalGeral,
                            totalTransf);

                        ultPercent = percent;
                    }
                }
            }
            catch (IOException e)
            {
                String strMsg;

                // When download is false the output is the network, as in RETR, so a write failure
                // drops the command session. Otherwise it is a local file write error.
                if (!download)
                {
                    invalidarSessaoCmd();
                    strMsg = "Erro enviando dados.\n" + "Desconectado!";

                    Logger.println(logSrc + strMsg);
                }
                else
                {
                    strMsg = "Erro gravando arquivo!";
                }

                if (monitor != null)
                {
                    monitor.erroOcorridoTransfArquivo(idSessaoLocal, nomeArq);
                }

                Logger.println(logMsg + strMsg);

                throw new ExcecaoTransfArquivos(strMsg);
            }
        }
    }

    /**
     * Envia a resposta para o cliente conectado nesta sessão, usando o código, 
     * o subid e a referencia da mensagem pra determinar o conteúdo final 
     * apropriado pra esta resposta.
     * 
     * @param codRet Número do código de retorno.
     * @param subId Extensão opcional do código de retorno, pra casos em que o 
     *              código de retorno possa ter o mesmo significado, mas possa 
     *              ter diferentes tipos de erro associados.
     * @param msgSaida Mensagem especifica da situação ocorrida, substitui o
     *                 padrão do código do erro.
     *                 
     * @throws IOException Caso ocorra algum erro escrevendo na stream.
     */
    private void sendReply(int codRet, String subId, String msgSaida)
        throws IOException
    {
        // The log label does not match this method's name and is kept as written.
        String logMsg = logSrc + "::enviarRespostaCmd() -> ";

        // The reply text already ends with CRLF.
        String resposta = formatReply(codRet, subId, msgSaida);

        // Uses print, not println, because the reply already carries its own line break.
        Logger.print(logMsg + resposta);

        saidaCmd.write(resposta);
        // Flushed so the client sees the reply before the loop blocks on the next read.
        saidaCmd.flush();
    }

    /**
     * Formats a timestamp like the UNIX-style.
     * 
     * @param millis Timestamp to format.
     * 
     * @return The timestamp like the UNIX-time: the month, the day and the
     *         time if it is within about six months from now, otherwise the
     *         month, the day and the year.
     */
    public static final String getUnixStyleDate(long millis)
    {
        // A negative time returns twelve dashes instead of a date.
        if (millis < 0)
        {
            return "------------";
        }

        // The calendar is set to UTC, so listed dates and times are UTC.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);

        //Duration of 6 months
        long sixMonth = 15811200000l;

        //Now
        long nowTime = System.currentTimeMillis();

        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so it indexes MONTHS directly.
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        // Day of month is right-aligned in two characters, so day 5 becomes " 5".
        String sb = MONTHS[month] + ' ' + ((day < 10) ? " " : "") + day + ' ';

        // Times more than 15811200000 ms (183 days) away from now, in either direction, show the
        // year. Nearer ones show the time of day.
        if (Math.abs(nowTime - millis) > sixMonth)
        {
            sb += year;
        }
        else
        {
            // Hour is in 24-hour form and both parts are zero-padded, so 9:05 becomes "09:05".
            int hh = cal.get(Calendar.HOUR_OF_DAY);
            int mm = cal.get(Calendar.MINUTE);

            sb += ((hh < 10) ? "0" : "") +
                hh +
                ':' +
                ((mm < 10) ? "0" : "") +
                mm;
        }

        return sb;
    }

    /**
     * Metodo que cria a linha de listagem de arquivos do file system no formato
     * UNIX.
     *
     * @param file Arquivo alvo de informacoes que serao formatados.
     * 
     * @return A linha de informacoes do arquivo informado.
     */
    private String createListLine(File file)
    {
        // Ten-character mode string. Only the type and the owner's three flags are set; the rest
        // stay '-'.
        char[] permission = new char[10];
        Arrays.fill(permission, '-');

        permission[0] = (file.isDirectory()) ? 'd' : '-';
        permission[1] = (file.canRead()) ? 'r' : '-';
        permission[2] = (file.canWrite()) ? 'w' : '-';
        // Execute is shown for directories only, so a readable, writable directory gives
        // "drwx------".
        permission[3] = (file.isDirectory()) ? 'x' : '-';

        //The array to print the file length
        String length = "            ";
        //The file length
        String szStr;

        // Directories and other non-files get size 0.
        long sz = 0;

        if (file.isFile())
        {
            sz = file.length();
        }

        //Formating the length
        szStr = String.valueOf(sz);

        if (szStr.length() > length.length())
        {
            return szStr;
        }

        // Right-aligns the size in twelve columns, so 1024 becomes eight spaces then "1024". The
        // line ends as mode, link count 1, the fixed words owner and group, the size, the date and
        // then the file name.
        length =
            length.substring(0, (length.length() - szStr.length())) + szStr;

        //Reading the date
        String data = getUnixStyleDate(file.lastModified());

        //The length is right. Now its time to assembly the output
        return "" +
            String.valueOf(permission) +
            "   1 owner group " +
            length +
            " " +
            data +
            " " +
            file.getName();
    }
}
