/*
 * Orders strings numerically when both look like unsigned decimals, and as plain text otherwise.
 * So "9" comes before "10", but "9a" comes after "10a", and "-1" compares as text.
 */
package com.lorvinex.taclibrary.DataHelpers;

import java.util.Comparator;

public class CDataTableSort implements Comparator<String> {
	@Override
	public int compare(String aValue1, String aValue2) {
		boolean lIsNumer = aValue1.matches("^[0-9]*[\\.]*[0-9]+$") == true && aValue2.matches("^[0-9]*[\\.]*[0-9]+$") == true;
		int lRet = 0;
		if (lIsNumer) {
			if (Double.valueOf(aValue1) > Double.valueOf(aValue2))
				lRet = 1;
			else if (Double.valueOf(aValue1) < Double.valueOf(aValue2))
				lRet = -1;
		} else {
			lRet = aValue1.compareTo(aValue2);
		}
		return lRet;
	}
}
