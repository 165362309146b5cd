/*
 * Turns a byte count into a locale-formatted string in binary units, where each unit is 1024 times
 * the one below. It picks the largest unit that the value reaches. TB, GB and MB show two
 * decimals, KB shows one, and plain bytes show none.
 */
package de.alnofen.documenthub.util;

import java.text.NumberFormat;
import java.util.Locale;

public class FileSizeFormatter {
	
	private static final long B = 1;
	private static final long KB = 1024;
	private static final long MB = 1048576;
	private static final long GB = 1073741824;
	private static final long TB = 1099511627776L;
	
	private Locale loc;

	public FileSizeFormatter() {
		this.loc = Locale.getDefault();
	}

	public FileSizeFormatter(Locale loc) {
		super();
		this.loc = loc;
	}
	
	public String getSizeStr(long val) {
        double b;
        String suffix;
        NumberFormat numFormat = NumberFormat.getInstance(loc);
        numFormat.setMaximumFractionDigits(2);
        numFormat.setMinimumFractionDigits(2);
        // Example: 1536 is below MB but at least KB, so it becomes 1.5 and prints as "1.5 KB" in
        // an English locale. Negative values reach the bytes branch, so -5 gives "-5 bytes".
        if (val >= TB) {
        	b = (double)val/TB;
        	suffix = " TB";
        } else if (val >= GB) {
        	b = (double)val/GB;
        	suffix = " GB";
        } else if (val >= MB) {
        	b = (double)val/MB;
        	suffix = " MB";
        } else if (val >= KB) {
        	b = (double)val/KB;
        	numFormat.setMaximumFractionDigits(1);
        	numFormat.setMinimumFractionDigits(1);
        	suffix = " KB";
        } else {
        	b = (double)val/B;
        	numFormat.setMaximumFractionDigits(0);
        	numFormat.setMinimumFractionDigits(0);
        	suffix = " bytes";
        }
        return numFormat.format(b) + suffix;
	}
}
