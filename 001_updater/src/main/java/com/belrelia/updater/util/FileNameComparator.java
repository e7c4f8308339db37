package com.belrelia.updater.util;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Ordena arquivos pelo nome (sem o caminho), com os trechos numéricos comparados pelo valor:
 * "2_a.sql" vem antes de "10_b.sql". É o prefixo numérico que dá a ordem de execução dos scripts.
 */
public class FileNameComparator implements Comparator<File>, Serializable {

	private static final long serialVersionUID = 4325419436437937158L;

	@Override
	public int compare(File file1, File file2) {
		String name1 = file1.getName();
		String name2 = file2.getName();
		int i = 0;
		int j = 0;
		while (i < name1.length() && j < name2.length()) {
			char c1 = name1.charAt(i);
			char c2 = name2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitsEnd(name1, i);
				int end2 = digitsEnd(name2, j);
				int result = compareNumbers(name1.substring(i, end1), name2.substring(j, end2));
				if (result != 0) {
					return result;
				}
				i = end1;
				j = end2;
			} else {
				if (c1 != c2) {
					return c1 < c2 ? -1 : 1;
				}
				i++;
				j++;
			}
		}
		int result = (name1.length() - i) - (name2.length() - j);
		return result != 0 ? result : name1.compareTo(name2);
	}

	private static int digitsEnd(String text, int start) {
		int end = start;
		while (end < text.length() && Character.isDigit(text.charAt(end))) {
			end++;
		}
		return end;
	}

	/** Compara dois números em texto pelo valor (zeros à esquerda ignorados), sem limite de tamanho. */
	private static int compareNumbers(String number1, String number2) {
		String n1 = stripZeros(number1);
		String n2 = stripZeros(number2);
		if (n1.length() != n2.length()) {
			return n1.length() < n2.length() ? -1 : 1;
		}
		return n1.compareTo(n2);
	}

	private static String stripZeros(String number) {
		int k = 0;
		while (k < number.length() - 1 && number.charAt(k) == '0') {
			k++;
		}
		return number.substring(k);
	}
}
