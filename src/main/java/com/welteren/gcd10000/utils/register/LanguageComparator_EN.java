/*
 * Orders strings without regard to case via compareToIgnoreCase; null arguments throw
 * NullPointerException.
 */
package com.welteren.gcd10000.utils.register;

import java.util.Comparator;

/*
 *  忽略大小写的字符串比较器
 */
public  class LanguageComparator_EN implements Comparator<String>{
	
	@Override
	public int compare(String ostr1, String ostr2) {
			return ostr1.compareToIgnoreCase(ostr2);

	}
}
