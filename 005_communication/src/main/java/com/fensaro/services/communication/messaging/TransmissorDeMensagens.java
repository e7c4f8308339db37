package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Classe que provê métodos para a transmissão serializada de mensagens
 * para outros sistemas através de streams. Utiliza uma sequência
 * pré-definida (protocolo) local de negociação entre objetos (do mecanismo
 * de messaging) que vão estabelecer a conexão da troca de mensagens propriamente dita.
 */
class TransmissorDeMensagens implements ConstantesLocais
{
    private static String logSrc = ClassUtil.obterNomeSimplesClasse(TransmissorDeMensagens.class); //Nome da classe para logs
    
    /**
     Método utilizado para receber um objeto serializado
     * através do stream de entrada.
     * @param entrada
     * @return
     */
    static Object recebeObjetoSerializado(InputStream entrada)
                    throws IOException,ClassNotFoundException
    {
      ObjectInputStreamClassLoader in = new ObjectInputStreamClassLoader(entrada);
      return in.readObject();
    }

    /**
     Serializa e envia uma mensagem através do stream de saída passado
     * como parâmetro, precedida de seu cabeçalho, e aguarda o código
     * de retorno do envio pelo stream de entrada.
     * @param entrada
     * @param saida
     * @param msg
     * @param tipoMsg
     */
    static void transmiteMensagem(InputStream entrada,OutputStream saida,Mensagem msg,int tipoMsg)
            throws IOException,ExcecaoErroEnvioMensagem
    {
        String msgDebug = logSrc + "::transmiteMensagem() -> ";
        String formato=null;
        try {
            formato = ControladorDeMensagens.getFormatoEnvioMsg(msg);
        } catch (ExcecaoParametroInvalido e) {
            Logger.println(msgDebug + "erro identificando formato de envio da mensagem "+msg.getClass().getName());
            throw new ExcecaoErroEnvioMensagem(e.getMessage(),e);
        }
        
        String sistemaOrigem = ControladorDeMensagens.getNomeServicoLocal();
        if (sistemaOrigem==null) { //Nao foi setado nome para o servico local...
            sistemaOrigem = "CSI"; //utiliza um valor default
        }
        CabecalhoMensagem cabec=null;
        try {
            cabec = new CabecalhoMensagem(sistemaOrigem,"1.0",MessagingConstants.getIdentServicoLocal(),formato,tipoMsg);
        } catch (Exception e) {
            Logger.println(msgDebug + "erro criando cabecalho da mensagem");
            throw new ExcecaoErroEnvioMensagem("COM053",e);
        }
        enviaObjetoSerializado(cabec,saida,false);
        enviaObjetoSerializado(msg,saida,true);
        
        //Retornar o código de retorno
        int ret=0;
        try {
          RespostaEnvioMensagem resp = (RespostaEnvioMensagem)recebeObjetoSerializado(entrada);
          ret = resp.getRetornoEnvio();
        } catch (Exception e) {
          Logger.println(msgDebug + "erro recebendo codigo de retorno do envio");
          Logger.println(e);
          throw new ExcecaoErroEnvioMensagem("COM054",e);
        }
        if (ret != 0) {
          throw new ExcecaoErroEnvioMensagem(ControladorDeMensagens.traduzCodigoErroEnvioMensagem(ret));
        }
    }
    
    /**
     * Serializa um objeto java através de um ObjectOutputStream
     * no stream de saida especificado.
     * @param obj
     * @param saida
     * @param flush
     */
    static void enviaObjetoSerializado(Object obj,OutputStream saida,boolean flush)
            throws IOException 
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(obj);
        saida.write(baos.toByteArray());
        if (flush) {
            saida.flush();
        }
    }
    
    /**
     * Envia um inteiro como parâmetro de retorno do envio de mensagem
     * @param saida
     * @param codRet
     */
    static void enviaCodRet(OutputStream saida,int codRet) 
            throws IOException 
    {

        RespostaEnvioMensagem respEnvio = new RespostaEnvioMensagem(codRet);

        enviaObjetoSerializado(respEnvio,saida,true);
    }

    /**
     * Insere a mensagem recebida na fila de entrada e envia o retorno
     * ao sistema de origem
     * @param saida
     * @param servico
     * @param msgRecebida
     * @param filaEntrada
     * @param msgImediata
     */
    static void manipulaMensagemAssincrona(OutputStream saida,Servico servico,Mensagem msgRecebida,AgrupamentoFilasDeMensagens filaEntrada,boolean msgImediata,Mensagem msgRespImediata,String formatoResposta)
       throws IOException 
    {
       String msgDebug = logSrc + "::manipulaMensagemAssincrona() -> ";
        int codRet=RET_OK;
        long id=0;
        String nomeFila = ControladorDeMensagens.servicoToNomeFila(servico);
        try {
            id = filaEntrada.inserirMensagemFila(nomeFila, msgRecebida,servico);
        } catch (ExcecaoErroAcessoFila e) {
            Logger.println(msgDebug + "erro inserindo '"+msgRecebida+"' na fila  '"+nomeFila+"'");
            Logger.println(e);
            codRet = RET_ERRO_PERSIST_MSG;
        }
        boolean sucesso = true;
        
        try {
          if (msgImediata) {
            //Transmite o retorno junto com a mensagem de resposta imediata
            sucesso = transmiteRespostaMsgSincrona(saida,servico,msgRecebida,formatoResposta,msgRespImediata,codRet);
          } else {
            sucesso = transmiteRespostaMsgAssincrona(saida,servico,msgRecebida,filaEntrada,codRet,id);
          }
        } catch (IOException e) {
          // the return did not reach the origin: the message leaves the queue, as when it fails below
          if (codRet == RET_OK) {
            try { filaEntrada.removerMensagemFila(nomeFila,id); } catch (ExcecaoErroAcessoFila ee) { Logger.println(ee); }
          }
          throw e;
        }
        if (codRet == RET_OK) {
            try {
               if (sucesso) {
                    filaEntrada.habilitarMensagemFila(nomeFila,id);
               }
               else { //Se houve erro no envio do retorno, remover a mensagem da fila
                      // para não processar duplicada
                    Logger.println(msgDebug + "retirando '"+msgRecebida+"' da fila de entrada");
                    filaEntrada.removerMensagemFila(nomeFila,id); 
               }
            } catch (ExcecaoErroAcessoFila e) {
                Logger.println(e);
            }
        }
    }

    // transmitir a resposta de uma mensagem recebida num envio assíncrono...
    private static boolean transmiteRespostaMsgAssincrona(OutputStream saida,Servico servico,Mensagem msgRecebida,AgrupamentoFilasDeMensagens filaEntrada,int codRet,long id) 
            throws IOException
    {
        boolean sucesso=false;

        // enviando o código de retorno da inserção no repositório para o sistema de origem
                try {
                    enviaCodRet(saida,codRet);
                    sucesso = true;
                } catch (IOException e) {
                    String msgDebugChild = logSrc + "::manipulaMensagem() -> ";
                    Logger.println(msgDebugChild + "erro enviando retorno para '"+servico.toString()+"'"+
                               ", retirando '"+msgRecebida+"' da fila de entrada");
                    Logger.println(e);
                    throw e;
                }

        return sucesso;
    }

    
    static void manipulaMensagemAssincronaPrioritaria(OutputStream saida,Servico servico,Mensagem msgRecebida,RepositorioDeMensagens repEntrada)
       throws IOException 
    {
        String msgDebug = logSrc + "::manipulaMensagemAssincronaPrioritaria() -> ";
        int codRet=RET_OK;
        long id=0;

        try { //Inserir no repositório de entrada de prioritárias
            id = repEntrada.inserirMensagem(msgRecebida,servico,0);

        } catch (ExcecaoErroAcessoFila e) {
            Logger.println(msgDebug + "erro inserindo '"+msgRecebida+"' no repositorio de entrada de mensagens prioritarias");
            codRet = RET_ERRO_PERSIST_MSG;
        }
        
        // enviando o código de retorno da inserção para o sistema de origem
        try {
            TransmissorDeMensagens.enviaCodRet(saida,codRet);

        } catch (IOException e) {
            Logger.println(e);
            // se não conseguiu enviar o código de retorno da inserção, então remover a mensagem mantida no repositório prioritário
            Logger.println(msgDebug + "erro enviando retorno para '"+servico.toString()+"'"+
                       ", retirando '"+msgRecebida+"' do repositorio de entrada");
                 if (codRet==RET_OK) {
                try {
                repEntrada.removerMensagem(id);
                } catch (ExcecaoErroAcessoFila ee) {
                }
            }
            throw e;
        }
        
        // instanciando e ativando a thread para tratar a mensagem recebida
        if (codRet!=RET_OK) return;
        ThreadTratadoraMensagemPrioritariaEntrada t = new ThreadTratadoraMensagemPrioritariaEntrada(repEntrada,id);
        t.start();
    }
    
    /**
     * Processa o tratamento de uma mensagem síncrona captando
     * o devido tratador de mensagem configurado e chamando seu método
     * de tratamento. A mensagem resposta é devolvida por meio da
     * saída fornecida por parâmetro.
     */
    static Mensagem manipulaMensagemSincrona(OutputStream saida,Servico servico,Mensagem msgRecebida,String formatoResposta)
        throws IOException
    {
        String msgDebug = logSrc + "::manipulaMensagemSincrona() -> ";
        
        // captar o tratador responsável pelo tratamento da mensagem recebida
        TratadorDeMensagensImediatas tratador =
                ControladorDeMensagens.getTratadorDeMensagensImediatas(msgRecebida.getClass());
        
        // caso não haja tratador configurado para o tipo de mensagem recebida deve ser enviado código de erro para o sistema de origem
        if (tratador==null) {
            Logger.println(msgDebug + "tratador nao cadastrado para '"+msgRecebida+"' vinda de '"+servico.toString()+"'");
            TransmissorDeMensagens.enviaCodRet(saida,-4);
            return null;
        }
        
        // caso exista um tratador configurado, este deve então ser acionado para que seja efetuado o tratamento da mensagem recebida
        Logger.println(msgDebug + "chamando '"+ClassUtil.obterNomeSimplesClasse(tratador)+"' para tratar "+
            "'"+msgRecebida+"' vinda de '"+servico.toString()+"'");
        Mensagem resposta=null;
        try {
            resposta = tratador.trataMensagem(msgRecebida,servico);
        
        } catch (Throwable t) { //excecao inesperada no tratador...
            Logger.println(msgDebug + "erro inesperado em '" + ClassUtil.obterNomeSimplesClasse(tratador) + "' " +
                    "ao tratar '" + msgRecebida + "' vinda de '" + servico.toString() + "'");
            Logger.println(t);
        }
        
        transmiteRespostaMsgSincrona(saida,servico,msgRecebida,formatoResposta,resposta,RET_OK);

        return resposta;
    }


    private static boolean transmiteRespostaMsgSincrona(OutputStream saida,Servico servico,Mensagem msgRecebida,String formatoResposta,Mensagem resposta,int codRet) 
            throws IOException
    {
        String msgDebug = logSrc+ "::transmiteRespostaMsgSincrona() -> ";
        boolean sucesso = false;

        if (resposta == null) { // não houve resposta, portanto código de retorno da inserção deve ser enviado imediatamente
            codRet=RET_ERRO_TRATAMENTO_MSG;
        }
        
        // enviar o código de retorno da inserção da mensagem recebida imediatamente
        try {
            TransmissorDeMensagens.enviaCodRet(saida,codRet);
        } catch (IOException e) {
            // se não conseguiu enviar o código de retorno repassa a exceção para a camada anterior para que la seja efetuado o tratamento adequado
            Logger.println(msgDebug + "erro enviando resposta de '"+msgRecebida+"' para '"+servico+"'");
            Logger.println(e);
            throw e;
        }

        if (resposta == null) {
            return true;
        }
        
        // caso o formato de resposta seja um objeto Java ele deve ser devidamente serializado para ser transmitido ao sistema de origem
        try {
          if (formatoResposta.equals("JavaObject")) {
            TransmissorDeMensagens.enviaObjetoSerializado(resposta,saida,true);
          }
        
        } catch (IOException e) {
          // se não conseguiu enviar a resposta ao sistema de origem repassa a exceção para a camada anterior para que la seja efetuado o tratamento adequado
          Logger.println(msgDebug + "erro enviando resposta de '"+msgRecebida+"' para '"+servico+"'");
          Logger.println(e);
          throw e;
        }

        sucesso = true;

        return sucesso;
    }
}
