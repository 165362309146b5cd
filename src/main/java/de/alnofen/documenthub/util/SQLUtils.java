/*
 * Builds SQL selection fragments with ? placeholders for word searches. The search text is split
 * on whitespace, and every word must occur as a substring (LIKE '%word%') in the field, or in
 * either of two fields. The words are returned as bind arguments in placeholder order.
 */
package de.alnofen.documenthub.util;

public class SQLUtils {
	public static class Filter {
		public String expr;
		public String args[];
	}

	public static Filter buildFilterExpression(String field, String searchtext) {
		Filter f = new Filter();
		StringBuilder selection = new StringBuilder();
		// An empty string still gives one empty word, so "" produces "(field LIKE ? )" with "%%",
		// which matches every non-null value. Only whitespace-only text gives zero words and
		// reaches the else branch. Leading whitespace adds an empty first word.
		String[] split = searchtext.split("\\s+");
		f.args = new String[split.length];
		if (split.length > 0) {
			selection.append('(');
			selection.append(field).append(" LIKE ? ");
			f.args[0] = '%'+split[0]+'%';
			for (int i = 1; i < split.length; i++) {
				selection.append(" AND ").append(field).append(" LIKE ? ");
				f.args[i] = '%'+split[i]+'%';
			}
			selection.append(')');
			f.expr = selection.toString();
		} else {
			// "1" is an always-true expression, so it selects all rows, and no arguments are
			// bound.
			f.expr = "1";
			f.args = null;
		}
		return f;
	}

	public static Filter buildFilter2Expression(String field1, String field2, String searchtext) {
		Filter f = new Filter();
		StringBuilder selection = new StringBuilder();
		String[] split = searchtext.split("\\s+");
		// Each word needs two arguments, one for each field, in the order field1 then field2. For
		// example, "foo bar" gives "((a LIKE ? OR b LIKE ?) AND (a LIKE ? OR b LIKE ?))" with the
		// arguments %foo%, %foo%, %bar%, %bar%.
		f.args = new String[split.length*2];
		if (split.length > 0) {
			selection.append("((").append(field1).append(" LIKE ? OR ").append(field2).append(" LIKE ?)");
			f.args[0] = '%' + split[0] + '%';
			f.args[1] = '%' + split[0] + '%';
			int k = 2;
			for (int i = 1; i < split.length; i++) {
				selection.append(" AND (").append(field1).append(" LIKE ? OR ").append(field2).append(" LIKE ?)");
				f.args[k++] = '%' + split[i] + '%';
				f.args[k++] = '%' + split[i] + '%';
			}
			selection.append(')');
			f.expr = selection.toString();
		} else {
			f.expr = "1";
			f.args = null;
		}
		return f;
	}

}
