/*
 * Maps file names and extensions to drawable resource ids through one static table, which the
 * static initializer fills once when the class loads. getResourceId cuts the extension from a file
 * name and passes it to getResourceIdExt. getResourceIdExt lower-cases the extension, looks it up,
 * and falls back to the "default" entry when there is no match. getExtensions exposes the table's
 * keys to callers.
 */
package de.alnofen.documenthub.util;

import de.alnofen.documenthub.R;

import java.util.HashMap;
import java.util.Set;

public class FileIcons {

	/**
	 * Keys are lower-case extensions without the dot, and values are drawable ids. Lookups
	 * lower-case their input, so every key added here must be lower case or it can never match.
	 * The "default" key is the fallback entry and also appears in getExtensions.
	 */
	private static HashMap<String, Integer> extMap = new HashMap<String, Integer>();
	
	/**
	 * The extension is the text after the last dot, so "Report.final.PDF" gives "PDF", which
	 * getResourceIdExt turns into "pdf". A name with no dot, or with a dot as its last character,
	 * is used whole. So "archive." gets the default icon, and a bare name such as "zip" matches
	 * the zip entry.
	 */
	public static int getResourceId(String filename) {
		final String ext;
		if (filename != null) {
			int idx = filename.lastIndexOf('.');
			// The second test excludes a trailing dot, which would otherwise give an empty
			// extension. A leading dot is accepted, so ".pdf" yields "pdf".
			if (idx >= 0 && idx < filename.length()-1) {
				ext = filename.substring(idx+1);
			} else {
				// No usable extension: the whole name is used as extension
				ext = filename;
			}
		} else {
			// A null name becomes the empty key, which is not in the table, so it gets the default
			// icon.
			ext = "";
		}
		return getResourceIdExt(ext);
	}

	/**
	 * The extension must not be null, because toLowerCase is called on it directly.
	 */
	public static int getResourceIdExt(String extension) {
		String ext = extension.toLowerCase();
		if (FileIcons.extMap.containsKey(ext)) {
			return FileIcons.extMap.get(ext);
		} else {
			// The "default" entry must stay in the table. Otherwise get returns null here, and
			// unboxing that null to int throws NullPointerException.
			return FileIcons.extMap.get("default");
		}
	}
	
	public static Set<String> getExtensions() {
		// Returns the HashMap's live key view, not a copy, in no defined order. Removing a key
		// through this view removes it from the table.
		return FileIcons.extMap.keySet();
	}
	
	static {
		// Generic fallback
		extMap.put("default", R.drawable.ext80x80_default);
		
		// Microsoft Office
		extMap.put("doc",    R.drawable.ext80x80_doc);
		extMap.put("docx",   R.drawable.ext80x80_docx);
		extMap.put("docm",   R.drawable.ext80x80_docm);
		extMap.put("dotx",   R.drawable.ext80x80_dotx);
		extMap.put("dotm",   R.drawable.ext80x80_dotm);
		extMap.put("thmx",   R.drawable.ext80x80_thmx);

		extMap.put("xls",    R.drawable.ext80x80_xls);
		extMap.put("xlsx",   R.drawable.ext80x80_xlsx);
		extMap.put("xlsm",   R.drawable.ext80x80_xlsm);
		extMap.put("xlsb",   R.drawable.ext80x80_xlsb);
		extMap.put("xlam",   R.drawable.ext80x80_xlam);
		
		extMap.put("ppt",    R.drawable.ext80x80_ppt);
		extMap.put("pptx",   R.drawable.ext80x80_pptx);
		extMap.put("pptm",   R.drawable.ext80x80_pptm);
		extMap.put("pot",    R.drawable.ext80x80_pot);
		extMap.put("potx",   R.drawable.ext80x80_potx);
		extMap.put("potm",   R.drawable.ext80x80_potm);
		extMap.put("pps",    R.drawable.ext80x80_pps);
		extMap.put("ppsx",   R.drawable.ext80x80_ppsx);
		extMap.put("ppsm",    R.drawable.ext80x80_ppsm);

		// Text and layout documents
		extMap.put("dir",    R.drawable.ext80x80_dir);
		extMap.put("text",   R.drawable.ext80x80_text);
		extMap.put("rtd",    R.drawable.ext80x80_rtd);
		extMap.put("rtf",    R.drawable.ext80x80_rtf);
		extMap.put("rtfd",   R.drawable.ext80x80_rtfd);
		extMap.put("rtt",    R.drawable.ext80x80_rtt);
		extMap.put("pages",  R.drawable.ext80x80_pages);
		extMap.put("numbers",R.drawable.ext80x80_numbers);
		extMap.put("qpt",    R.drawable.ext80x80_qpt);
		extMap.put("qxd",    R.drawable.ext80x80_qxd);
		extMap.put("qxp",    R.drawable.ext80x80_qxp);
		extMap.put("indd",   R.drawable.ext80x80_indd);

		
		// Markup File Types
		extMap.put("xml",    R.drawable.ext80x80_xml);
		extMap.put("html",   R.drawable.ext80x80_html);
		extMap.put("htm",    R.drawable.ext80x80_htm);
		extMap.put("svg",    R.drawable.ext80x80_svg);

		
		// Used by various textreaders
		extMap.put("txt",    R.drawable.ext80x80_txt);
		
		// PDF
		extMap.put("pdf",    R.drawable.ext80x80_pdf);
		extMap.put("fdf",    R.drawable.ext80x80_fdf);
		extMap.put("xdp",    R.drawable.ext80x80_xdp);

		// PDF Forms
		extMap.put("xfd",    R.drawable.ext80x80_xfd);
		extMap.put("xfdf",   R.drawable.ext80x80_xfdf);
		
		// Images
		extMap.put("jpg",    R.drawable.ext80x80_jpg);
		extMap.put("jpeg",   R.drawable.ext80x80_jpeg);
		extMap.put("jp2",    R.drawable.ext80x80_jp2);
		extMap.put("jpx",    R.drawable.ext80x80_jpx);
		extMap.put("png",    R.drawable.ext80x80_png);
		extMap.put("gif",    R.drawable.ext80x80_gif);
		extMap.put("tiff",   R.drawable.ext80x80_tiff);
		extMap.put("tif",    R.drawable.ext80x80_tif);
		extMap.put("emf",    R.drawable.ext80x80_emf);
		extMap.put("eps",    R.drawable.ext80x80_eps);
		extMap.put("exr",    R.drawable.ext80x80_exr);

		// Adobe Formats
		extMap.put("ai",     R.drawable.ext80x80_ai);
		extMap.put("ait",    R.drawable.ext80x80_ait);
		extMap.put("psd",    R.drawable.ext80x80_psd);
		extMap.put("psb",    R.drawable.ext80x80_psb);

		// Other stuff
		extMap.put("tga",    R.drawable.ext80x80_tga);
		extMap.put("ps",     R.drawable.ext80x80_ps);
		extMap.put("key",    R.drawable.ext80x80_key);
		extMap.put("tlb",    R.drawable.ext80x80_tlb);
		extMap.put("icc", R.drawable.ext80x80_icc);
		
		// Video
		extMap.put("mov",    R.drawable.ext80x80_mov);
		extMap.put("wmv",    R.drawable.ext80x80_wmv);
		
		// Compressed Container
		extMap.put("zip",    R.drawable.ext80x80_zip);
		
		// Calendar
		extMap.put("vcs",    R.drawable.ext80x80_vcs);

		// Camera Raw Files
		extMap.put("orf",    R.drawable.ext80x80_orf);
		extMap.put("erf",    R.drawable.ext80x80_erf);
		extMap.put("cr2",    R.drawable.ext80x80_cr2);
		extMap.put("crw",    R.drawable.ext80x80_crw);
		extMap.put("mrw",    R.drawable.ext80x80_mrw);
		extMap.put("nef",    R.drawable.ext80x80_nef);
		extMap.put("pxr",    R.drawable.ext80x80_pxr);
		extMap.put("raf",    R.drawable.ext80x80_raf);
		extMap.put("dng",    R.drawable.ext80x80_dng);
		extMap.put("x3f",    R.drawable.ext80x80_x3f);
		extMap.put("pcx",    R.drawable.ext80x80_pcx);
		extMap.put("sct",    R.drawable.ext80x80_sct);
		extMap.put("mos",    R.drawable.ext80x80_mos);
		extMap.put("pict",   R.drawable.ext80x80_pict);
		extMap.put("dwg",    R.drawable.ext80x80_dwg);
		extMap.put("dxf",    R.drawable.ext80x80_dxf);
		extMap.put("pbm",    R.drawable.ext80x80_pbm);
		extMap.put("ics",    R.drawable.ext80x80_ics);
		extMap.put("dif",    R.drawable.ext80x80_dif);

		extMap.put("slk",    R.drawable.ext80x80_slk);
	}
}
