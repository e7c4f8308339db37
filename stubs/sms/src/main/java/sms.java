/*
 * Stand-in for the external program "sms" that 005_communication's cellular.bcp.EmissorDigimemoSMSBCP
 * starts as "java sms <phone> <message> <subject>" (phone = area code and number, no separator).
 * It sends nothing: it appends one line (tab-separated key=value) to the record file named by the
 * environment variable SMS_REGISTRO, or to sms-enviadas.txt in the working folder.
 * "java sms" finds this class through the CLASSPATH environment variable, or in the working folder.
 */
import java.io.FileOutputStream;
import java.io.IOException;

public class sms {

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("uso: java sms <telefone> <mensagem> [assunto]");
			System.exit(2);
		}
		String arquivo = System.getenv("SMS_REGISTRO");
		if (arquivo == null || arquivo.length() == 0) {
			arquivo = "sms-enviadas.txt";
		}
		String linha = "telefone=" + limpar(args[0]) + "\tassunto=" + (args.length > 2 ? limpar(args[2]) : "")
				+ "\tmensagem=" + limpar(args[1]) + "\n";
		FileOutputStream os = new FileOutputStream(arquivo, true);
		try {
			os.write(linha.getBytes("UTF-8"));
		} finally {
			os.close();
		}
	}

	private static String limpar(String s) {
		return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}
}
