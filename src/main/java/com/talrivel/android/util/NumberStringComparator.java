/*
 * Orders strings naturally by splitting each one into alternating runs of digits and non-digits
 * and comparing the runs in pairs. Digit runs are compared by value through BigInteger, so they
 * can have any length, and other runs are compared as text. For example, "file10" sorts after
 * "file9".
 */
package com.talrivel.android.util;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberStringComparator implements Comparator<String> {

	public static final Pattern pattern = Pattern.compile("([^0-9]+)|([0-9]+)");
	
	public static int compare2(String lhs, String rhs) {
		Matcher m1 = pattern.matcher(lhs);
		Matcher m2 = pattern.matcher(rhs);
		

		while (m1.find()) {
			// lhs has more items than rhs, but equal so far
			if (!m2.find())
				return 1;
			
			String ls1 = m1.group(1);
			String ls2 = m1.group(2);
			
			if (ls1 == null)
				ls1 = "";
			if (ls2 == null)
				ls2 = "";
			String rs1 = m2.group(1);
			String rs2 = m2.group(2);
			if (rs1 == null)
				rs1 = "";
			if (rs2 == null)
				rs2 = "";
			
			int l1 = ls1.length();
			int l2 = ls2.length();
			
			int r1 = rs1.length();
			int r2 = rs2.length();
			
			int rv;
			if (l1 == 0 && r1 == 0) {
				// Runs such as "007" and "7" are numerically equal, so the comparison moves on to
				// the next run.
				rv = new BigInteger(ls2).compareTo(new BigInteger(rs2));
				if (rv == 0)
					continue;
			} else if (l2 == 0 && r2 == 0) {
				// When the non-digit runs differ in length, the rest of both strings is compared
				// as plain text. For example, "ab2" vs "abc1" compares '2' with 'c' and comes out
				// negative.
				if (l1 != r1)
					rv = lhs.substring(m1.start()).compareTo(rhs.substring(m2.start()));
				else {
					rv = m1.group().compareTo(m2.group());
					if (rv == 0)
						continue;
				}
			} else {
				// A digit run against a non-digit run is decided by plain text order of the runs.
				rv = m1.group().compareTo(m2.group());
			}

			return rv;
		}
		
		// lhs has run out; if rhs still has a run it sorts after, otherwise the two are equal,
		// which includes two empty strings.
		return m2.find() ? -1 : 0;
	}
	
	@Override
	public int compare(String lhs, String rhs) {
		return compare2(lhs, rhs);
	}

}
