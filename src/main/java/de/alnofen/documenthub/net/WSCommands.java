/*
 * Talks to a document server over HTTP: it builds GET URLs for login, listing, sharepoints,
 * labels, preview images, downloads, stat and search, and posts uploads as multipart forms. Each
 * public call builds a URL from the cached base path and passes it, with a fresh result object, to
 * doGet. doGet opens the connection, then either streams a binary body into PreviewImage or
 * Download or parses XML into the result or into an Error. Logging in takes two calls: loginData
 * fetches the session id, public key and challenge, and login encrypts the password with them. The
 * host string is derived from the context's server and reused by every URL builder.
 */
package de.alnofen.documenthub.net;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.xml.ContentString;
import de.alnofen.documenthub.xml.Directory;
import de.alnofen.documenthub.xml.Download;
import de.alnofen.documenthub.xml.LabelList;
import de.alnofen.documenthub.xml.LoginData;
import de.alnofen.documenthub.xml.PreviewImage;
import de.alnofen.documenthub.xml.SearchResult;
import de.alnofen.documenthub.xml.SharepointList;
import de.alnofen.documenthub.xml.Stat;
import de.alnofen.documenthub.xml.Upload;
import de.alnofen.documenthub.xml.XMLResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.IllegalBlockSizeException;

import org.xmlpull.v1.XmlPullParser;

public class WSCommands {
	public static final String DTAG = "WSCommands";
	/**
	 * Path appended to the host for every GET command; each builder adds the command name and
	 * query right after the trailing slash.
	 */
	public static final String APP_URL = "/app/webshare.woa/wa/WSDownloadManagerDirectAction/";
	public static final String APP_UPL_URL = "/app/webshare.woa/WSMupload";

	public static final String ENCODING = "UTF-8";

	public static final String CONNECTION_USERAGENT = "HELIOS Document Hub";

	/**
	 * Milliseconds: 30 s to connect and 120 s between reads, applied to both GET and upload
	 * connections.
	 */
	public static final int CONNECTTIMEOUT = 30000;
	public static final int READTIMEOUT = 120000;

	private WSContext mWSContext;

	/**
	 * The same flag instance is handed to every result object created here, so one flag covers all
	 * of them.
	 */
	private AtomicBoolean mStop;

	private String host;
	private String fileServer;

	/**
	 * Cached on first use by getBaseURL and getUploadURL and reset to null whenever the host is
	 * rebuilt.
	 */
	private String baseUrl;
	private String uplUrl;

	public WSCommands(WSContext mWSContext, AtomicBoolean mStop) {
		this.mWSContext = mWSContext;
		host = null;
		this.mStop = mStop;
		// Without a server the host stays null; loginData builds it lazily, but the other commands
		// read host directly through the URL getters.
		if (mWSContext.getServer() != null)
			buildHostURL();
	}

	/**
	 * Derives the host from the context's current server and clears the cached URLs so the getters
	 * recompute them from the new host.
	 */
	private void buildHostURL() {
		host = mWSContext.getServer().webServer.trim();
		if (host.toLowerCase().startsWith("http") == false) {
			host = "http://" + host;
		}

		fileServer = mWSContext.getServer().fileServer;
		baseUrl = null;
		uplUrl = null;
	}

	public LoginData loginData() throws IOException, WSException {
		if (host == null)
			buildHostURL();
		// The first call of a session, whose LoginData supplies the session id, modulus, exponent
		// and challenge that login needs.
		return (LoginData) doGet(loginDataURL(), new LoginData(mStop));
	}

	public SharepointList login(String user, byte password[], LoginData loginData) throws IOException, WSException {
		// The challenge and modulus arrive as hex text, but the exponent is parsed as a decimal
		// number.
		byte challenge[] = Converter.hexToByteArray(loginData.challenge);
		BigInteger key = new BigInteger(loginData.key, 16);
		BigInteger exp = new BigInteger(loginData.exponent);
		String pass;
		// Any encryption failure, such as an oversized password or a missing key, surfaces to the
		// caller as a WSException.
		try {
			pass = getEncryptedPassword(password, key, exp, challenge);
		} catch (Exception e) {
			throw new WSException("Encryption Error", e);
		}
		// The password parameter is already hex from the encryption, so loginURL appends it
		// without further encoding.
		return (SharepointList) doGet(loginURL(loginData.woSid, user, pass), new SharepointList(mStop));
	}

	public Directory list(String wosid, int shareId, long parentId, String share, String path, String item,
			boolean syncMode) throws IOException, WSException {
		return (Directory) doGet(listURL(wosid, share, path, item), new Directory(shareId, parentId, mStop,
				syncMode));
	}

	public SharepointList sharepoints(String wosid) throws IOException, WSException {
		return (SharepointList) doGet(sharepointURL(wosid), new SharepointList(mStop));
	}

	public LabelList labels(String wosid) throws IOException, WSException {
		return (LabelList) doGet(labelDataURL(wosid), new LabelList(mStop));
	}

	public PreviewImage previewImage(String wosid, long fileId, String share, String path, String item, int w, int h,
			boolean presizeimages) throws IOException, WSException {
		return (PreviewImage) doGet(previewImageURL(wosid, share, path, item, w, h, presizeimages), new PreviewImage(
				fileId, w, h, mStop));
	}

	public Download download(String wosid, long fileId, String share, String path, String item, long offset, Date lastMod)
			throws IOException, WSException {
		// Passes -1 as the buffer size, so downloadURL never adds that parameter here.
		return (Download) doGet(downloadURL(wosid, share, path, item, offset, lastMod, -1), new Download(fileId, offset,
				item, mStop));
	}

	public Stat stat(String wosid, String share, String path, String item) throws IOException, WSException {
		return (Stat) doGet(statURL(wosid, share, path, item), new Stat(mStop));
	}

	/**
	 * Unlike the other commands this one posts through doUpload and returns the same Upload object
	 * it was given, updated.
	 */
	public Upload upload(String wosid, Upload upload) throws IOException, WSException {
		return doUpload(uploadURL(wosid), upload);
	}

	public SearchResult search(String wosid, int shareId, String share, String searchString, String path, int mode,
                               int age, int max, int offset) throws IOException, WSException {
		// The result remembers the offset so paged searches can be told apart.
		return (SearchResult) doGet(searchURL(wosid, share, path, searchString,
				mode, age, max, offset), new SearchResult(shareId, offset, mStop));
	}

	// ***********************************************
	// internal methods
	// ***********************************************

	protected static final int MAXBUF = 32768;

	/**
	 * Builds the agent string sent with every request: app version name and code, device model,
	 * Android release, a fixed ZIP format marker and the context's random app id.
	 */
	protected String buildUserAgentString() {
		String version;
		StringBuilder sb = new StringBuilder(CONNECTION_USERAGENT).append(' ');
		PackageInfo pInfo = null;
		try {
			pInfo = mWSContext.getApplicationContext().getPackageManager()
					.getPackageInfo(mWSContext.getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		version = pInfo.versionName;
		sb.append(version);
		sb.append(" (").append(pInfo.versionCode).append("); ");
		sb.append("Model ").append(Build.MODEL).append(" Android ").append(Build.VERSION.RELEASE).append("; ");
		// ZIP file format add/revert ^3a to ^2f problem
		sb.append("ZIP file format: Mac OS X; ");
		sb.append("ID=").append(mWSContext.getRandomAppId());
		return sb.toString();
	}

	/**
	 * Writes one text part of the multipart body: the boundary line, the disposition with the
	 * field name, a plain text type, a blank line, the value and a closing CRLF, which the next
	 * boundary line follows directly.
	 */
	private void writeMultipartParameter(Writer writer, String boundary, String name, String value) throws IOException {
		writer.write("--");
		writer.write(boundary);
		writer.write("\r\n");
		writer.write("Content-Disposition: form-data; name=\"");
		writer.write(name);
		writer.write("\"");
		writer.write("\r\n");
		writer.write("Content-type: text/plain");
		writer.write("\r\n\r\n");
		writer.write(value);
		writer.write("\r\n");
	}

	/**
	 * Sends the upload in two passes. The first zips the source into a counting stream only to
	 * learn the body size. The second writes the buffered headers, lets Upload.upload write the
	 * body and then appends the trailer. Fixed-length streaming needs the exact total in advance,
	 * so the header, counted and trailer sizes together must match what is actually written.
	 */
	protected Upload doUpload(String url, Upload upload) throws IOException, WSException {
		String boundary = "kdjfsdflewriljfdjfdggjaasfdf00";
		OutputStream os;
		HttpURLConnection urlConnection = null;
		SQLiteDatabase db;
		db = FileServerDBHelper.getInstance(mWSContext.getApplicationContext(), mWSContext.getServerId())
				.getWritableDatabase();
		// A resume is only meaningful with bytes already stored on the server; otherwise the whole
		// source is sent again.
		boolean resume = (upload.uploadStatus == Upload.UPL_RESUME && upload.bytesUploaded > 0);
		try {

			Writer writer;
			URL requestUrl;

			// A JVM-wide setting, so every later connection in the process also stops reusing
			// sockets.
			System.setProperty("http.keepAlive", "false");

			requestUrl = new URL(url);

			// Text parts go into memory first so their byte size is known before the connection is
			// opened.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			os = baos;
			writer = new OutputStreamWriter(os, ENCODING);

			writeMultipartParameter(writer, boundary, "share", upload.share);
			if (upload.path != null) {
				writeMultipartParameter(writer, boundary, "path", upload.path);
			}
			// With a resume, the offset part tells the server where the new data continues.
			if (resume) {
				writeMultipartParameter(writer, boundary, "offset", String.valueOf(upload.bytesUploaded));
			}
			writeMultipartParameter(writer, boundary, "uploadID", upload.id + upload.tempId);

			writer.write("--");
			writer.write(boundary);
			writer.write("\r\n");
			writer.write("Content-Disposition: form-data; name=\"");
			writer.write("uploadfile");
			writer.write("\"");
			writer.write("; filename=\"");
			writer.write("Archive.zip");
			writer.write("\"");
			writer.write("\r\n");
			writer.write("Content-Type: application/zip");
			writer.write("\r\n\r\n");

			// Flushing the writer is required before baos.size() is read later; chars still
			// buffered in the writer would otherwise be missing from the size.
			writer.flush();// baos contain the headers

			// counts the bytes of the zipped file without storing them
			final long sizeMultipart[] = new long[] { 0 };
			// The count lives in a one-element array because an anonymous class may only capture
			// effectively final locals, and the array lets it still be updated.
			OutputStream counter = new OutputStream() {
				@Override
				public void write(int oneByte) throws IOException {
					sizeMultipart[0]++;
				}

				@Override
				public void write(byte[] buffer, int offset, int count) {
					sizeMultipart[0] += count;
				}
			};

			InputStream is;
			ContentResolver cr = null;
			// A content URI is used only when there is no received-file id and the URI string is
			// non-empty; otherwise the source is the file named by that id in the received-files
			// directory.
			boolean isUriInput = (upload.received_file_id == 0) && (upload.uri != null && upload.uri.isEmpty() == false);

			if (isUriInput)
				cr = mWSContext.getApplicationContext().getContentResolver();

			File receivedFilesDir = DocHubDBHelper.getInstance(mWSContext.getApplicationContext()).getReceivedFilesDir();
			File rcvFile = null;
			long fSize;
			boolean isBufferedInputStream = false;
			rcvFile = new File(receivedFilesDir, String.valueOf(upload.received_file_id));
			if (isUriInput)
				fSize = upload.dataSize;
			else
				fSize = rcvFile.length();
			// Sources over 5242880 bytes (5 MiB) are marked as preparing while the counting pass
			// runs, because zipping them takes noticeable time.
			if (fSize > 5242880L)
				isBufferedInputStream = true;
			if (isBufferedInputStream) {
				upload.updateState(mWSContext, db, Upload.UPL_PREPARING);
			}

			if (isUriInput)
				try {
					is = new BufferedInputStream(cr.openInputStream(Uri.parse(upload.uri)));
				} catch (Exception ee) {
					// Error code 1 is recorded in the database before the failure propagates; a
					// non-IO exception reaches the caller as a WSException.
					upload.updateErrorCode(mWSContext, db, 1);
					throw ee;
				}
			else
				is = new BufferedInputStream(new FileInputStream(rcvFile));

			// Skips the part already on the server so the counted zip covers only the remaining
			// bytes; skip may return less than asked, hence the loop.
			if (resume) {
				for (long skipbytes = upload.bytesUploaded; skipbytes > 0;) {
					long skipped = is.skip(skipbytes);
					skipbytes -= skipped;
					// nothing skipped: the source ends before the stored offset
					if (skipped == 0 || upload.isStopped())
						break;
				}
			}

			ZipOutputStream zipsend;

			// The ZIP stream writes into the counter, so its compressed output is sized and then
			// discarded.
			zipsend = new ZipOutputStream(counter);

			// The caret is escaped because replaceAll takes a regex; every "^2f" in the name
			// becomes "^3a".
			String tmpname = upload.name.replaceAll("\\^2f", "^3a");
			ZipEntry entry = new ZipEntry(tmpname);
			entry.setSize(rcvFile.length());

			// The entry carries the received date as its modification time.
			entry.setTime(upload.receivedDate.getTime());
			zipsend.putNextEntry(entry);

			{
				byte[] buffer = new byte[MAXBUF];
				int len;
				while ((len = is.read(buffer)) != -1) {
					// A stop request ends the counting pass early; the method then returns before
					// any connection is opened.
					if (upload.isStopped())
						break;
					zipsend.write(buffer, 0, len);
				}
			}

			// The order matters: closeEntry and finish write the entry footer and central
			// directory, which must be counted too.
			is.close();
			zipsend.closeEntry();
			zipsend.finish();
			zipsend.close();

			// The trailer ends the file part and, with the two trailing dashes, the whole
			// multipart body.
			ByteArrayOutputStream trailerStream = new ByteArrayOutputStream();
			os = trailerStream;// trailer
			writer = new OutputStreamWriter(os, ENCODING);
			writer.write("\r\n--");
			writer.write(boundary);
			writer.write("--\r\n");

			writer.flush();

			// A stop during counting is reported as HTTP_OK with nothing sent, so the caller does
			// not treat it as a server error.
			if (upload.isStopped()) {
				upload.setResponseCode(HttpURLConnection.HTTP_OK);
				return upload;
			}

			// Example: 300 header bytes, a 10000-byte zip and 44 trailer bytes give a fixed length
			// of 10344.
			long postSize = baos.size() + sizeMultipart[0];
			postSize += trailerStream.size();

			// Puts the stored state back to the current status now that the preparing phase is
			// over.
			if (upload.isStopped() == false && isBufferedInputStream) {
				// store the current state again after zipping
				upload.updateState(mWSContext, db, upload.uploadStatus);
			}

			// Registers the URL with LocalTrustManager before the connection is opened, as doGet
			// also does.
			LocalTrustManager.setCurrentRequest(requestUrl);
			urlConnection = (HttpURLConnection) requestUrl.openConnection();
			urlConnection.setRequestProperty("User-Agent", buildUserAgentString());
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; charset=" + ENCODING
					+ "; boundary=" + boundary);
			urlConnection.setReadTimeout(READTIMEOUT);
			urlConnection.setConnectTimeout(CONNECTTIMEOUT);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			// Before KitKat only the int overload exists, so bodies over Integer.MAX_VALUE are
			// refused; that IllegalArgumentException reaches the caller wrapped in a WSException.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
				if (postSize > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("File size greater than 2 GB");
				}
				urlConnection.setFixedLengthStreamingMode((int) postSize);
			} else
				urlConnection.setFixedLengthStreamingMode(postSize);

			urlConnection.connect();
			BufferedOutputStream bos = new BufferedOutputStream(urlConnection.getOutputStream());

			// The headers go out first; the file part's body follows from Upload.upload, then the
			// trailer.
			baos.writeTo(bos);

			// The same offset as the counting pass is passed on, so the sent body starts where the
			// skipped source did.
			upload.upload(mWSContext, db, rcvFile,
					upload.uploadStatus == Upload.UPL_RESUME && upload.bytesUploaded > 0 ? upload.bytesUploaded : 0, bos);

			// The trailer is written and the response read only for a full transfer; after a stop
			// the stream is just closed quietly.
			if (upload.isStopped() == false) {
				trailerStream.writeTo(bos);
				bos.close();
				int responseCode = urlConnection.getResponseCode();
				upload.setResponseCode(responseCode);
				Log.d(DTAG, "doGet() Thread id: " + Thread.currentThread().getId() + " url "
						+ url.split("\\?", 2)[0] + " : " + responseCode);
				// A non-OK status is not thrown: the code and the server's XML error message are
				// stored on the upload for the caller to inspect.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					InputStream xmlIs = urlConnection.getErrorStream();

					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(xmlIs, ENCODING);
					parser.nextTag();
					de.alnofen.documenthub.xml.Error error = new de.alnofen.documenthub.xml.Error();
					error.readXML(parser, mWSContext);
					upload.setErrorMessage(error.getErrorMessage());
				}
			} else {
				upload.setResponseCode(HttpURLConnection.HTTP_OK);
				try {
					bos.close();
				} catch (IOException ie) {
				}
			}

		} catch (IOException ie) {
			// IO failures pass through unchanged, while every other exception, including parser
			// errors, becomes a WSException.
			throw ie;
		} catch (Exception e) {
			throw new WSException("Unexpected error.", e);
		} finally {
			// The connection is always released, whether the upload finished, stopped or failed.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return upload;
	}

	/**
	 * Performs one GET and fills xmlResult. A 200 body is read from the input stream, and any
	 * other status from the error stream. A non-OK status does not throw; it is recorded through
	 * setResponseCode and setErrorMessage. With a null result, a ContentString is created and
	 * returned.
	 */
	protected XMLResult<?> doGet(String url, XMLResult<?> xmlResult) throws IOException, WSException {
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		try {
			System.setProperty("http.keepAlive", "false");

			URL requestUrl = new URL(url);
			LocalTrustManager.setCurrentRequest(requestUrl);
			urlConnection = (HttpURLConnection) requestUrl.openConnection();

			urlConnection.setRequestProperty("User-Agent", buildUserAgentString());
			urlConnection.setReadTimeout(READTIMEOUT);
			urlConnection.setConnectTimeout(CONNECTTIMEOUT);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			int responseCode = urlConnection.getResponseCode();
			Log.d(DTAG, "doGet() Thread id: " + Thread.currentThread().getId() + " url " + url.split("\\?", 2)[0]
					+ " : " + responseCode);
			if (xmlResult == null)
				xmlResult = new ContentString();
			xmlResult.setResponseCode(responseCode);
			
			// The error stream may be null when the server sends no body, in which case nothing is
			// parsed.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = urlConnection.getInputStream();
			} else {
				is = urlConnection.getErrorStream();
			}
		
			{
				if (is != null) {
					// Preview images and downloads are binary on success and go straight to the
					// result object; their error bodies still go through the XML branch.
					if (xmlResult instanceof PreviewImage && responseCode == HttpURLConnection.HTTP_OK) {
						((PreviewImage) xmlResult).updateDB(is, urlConnection.getContentLength(), mWSContext);
					} else if (xmlResult instanceof Download && responseCode == HttpURLConnection.HTTP_OK) {
						((Download) xmlResult).download(is, mWSContext);
					} else {
						XmlPullParser parser = Xml.newPullParser();
						parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
						parser.setInput(is, ENCODING);
						parser.nextTag();
						// A success body fills the result itself, while a failure body is read as
						// an Error element whose message is copied onto the result.
						if (responseCode == HttpURLConnection.HTTP_OK) {
							xmlResult.readXML(parser, mWSContext);
						} else {
							de.alnofen.documenthub.xml.Error error = new de.alnofen.documenthub.xml.Error();
							error.readXML(parser, mWSContext);
							xmlResult.setErrorMessage(error.getErrorMessage());
							// The server's "file is not an image" error makes the preview write
							// its no-image placeholder instead of staying empty.
							if (xmlResult instanceof PreviewImage && error.getErrorMessage() != null
									&& error.getErrorMessage().equals("file is not an image")) {
								((PreviewImage) xmlResult).write_noImage(mWSContext);
							}
						}
					}
				}
			}
		} catch (IOException ie) {
			throw ie;
		} catch (Exception e) {
			throw new WSException("Unexpected error.", e);
		} finally {
			if (urlConnection != null) {
				// Before API 22, walks the chain of wrapped streams through their "in" fields
				// until it reaches the one whose class is FixedLengthInputStream, then closes the
				// stream that it wraps.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
					// before API 22, close the stream wrapped by the
					// FixedLengthInputStream explicitly
					if (is != null) {
						InputStream inputStream = null;

						do {
							try {
								// Reads the "in" field of the current wrapper, searching
								// superclasses too; a null or non-stream value ends the walk.
								Object obj = getInheritedField(is, is.getClass(), "in");
								if (obj instanceof InputStream) {
									if (is.getClass().getSimpleName().equals("FixedLengthInputStream")) {
										inputStream = (InputStream) obj;
										break;
									} else
										is = (InputStream) obj;
								} else {
									is = null;
								}
							} catch (Exception xcp) {
								// A reflection failure just stops the walk; disconnect still runs
								// below.
								break;
							}
						} while (is != null);

						try {
							if (inputStream != null)
								inputStream.close();
						} catch (Exception xcpx) {
						}
					}
				}
				// Runs on every path, after the optional stream close.
				urlConnection.disconnect();
			}
		}
		return xmlResult;
	}

	/**
	 * Reads a field declared directly on the named class, private ones included; a missing class
	 * or field throws.
	 */
	public static Object getField(Object object, String className, String fieldName) throws Exception {
		Class<?> clazz = Class.forName(className);
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * Returns the value of the first field with this name found from clazz upward through its
	 * superclasses, or null when none has it.
	 */
	public static Object getInheritedField(Object object, Class<?> clazz, String fieldName)
			throws IllegalAccessException {
		while (clazz != null) {
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				if (field.getName().equals(fieldName)) {
					field.setAccessible(true);
					return field.get(object);
				}
			}
			clazz = clazz.getSuperclass();
		}
		return null;
	}

	protected String loginDataURL() {
		// The file server name is hex-encoded with Converter.stringToHEX, like every free-text
		// query value built here.
		return getBaseURL() + "loginData?host=" + Converter.stringToHEX(fileServer);
	}

	/**
	 * The session id is appended raw; the user name is hex-encoded and the password is expected as
	 * ready hex.
	 */
	protected String loginURL(String wosid, String user, String password) {
		return getBaseURL() + "login?wosid=" + wosid + "&user=" + Converter.stringToHEX(user) + "&pass=" + password;
	}

	/**
	 * Optional parts are left out when null, so a null path and item list the share root.
	 */
	protected String listURL(String wosid, String share, String path, String item) {
		StringBuilder sb = new StringBuilder();
		sb.append(getBaseURL());
		sb.append("list?wosid=").append(wosid);
		sb.append("&share=").append(Converter.stringToHEX(share));
		if (path != null) {
			sb.append("&path=").append(Converter.stringToHEX(path));
		}
		if (item != null) {
			sb.append("&item=").append(Converter.stringToHEX(item));
		}
		return sb.toString();
	}

	protected String sharepointURL(String wosid) {
		return getBaseURL() + "sharepoints?wosid=" + wosid;
	}

	protected String labelDataURL(String wosid) {
		return getBaseURL() + "labelData?wosid=" + wosid;
	}

	/**
	 * Unlike list, the item is always appended.
	 */
	protected String statURL(String wosid, String share, String path, String item) {
		StringBuilder sb = new StringBuilder();
		sb.append(getBaseURL());
		sb.append("stat?wosid=").append(wosid);
		sb.append("&share=").append(Converter.stringToHEX(share));
		if (path != null) {
			sb.append("&path=").append(Converter.stringToHEX(path));
		}
		sb.append("&item=").append(Converter.stringToHEX(item));
		return sb.toString();
	}

	protected String previewImageURL(String wosid, String share, String path, String item, int w, int h,
			boolean presizeimages) {
		StringBuilder sb = new StringBuilder();
		sb.append(getBaseURL());
		sb.append("previewImage?wosid=").append(wosid);
		sb.append("&share=").append(Converter.stringToHEX(share));
		if (path != null) {
			sb.append("&path=").append(Converter.stringToHEX(path));
		}
		if (item != null) {
			sb.append("&item=").append(Converter.stringToHEX(item));
		}
		// Height goes out as res and width as xres; -1 leaves either out for the server's default.
		if (h != -1) {
			sb.append("&res=").append(Converter.stringToHEX(String.valueOf(h)));
		}
		if (w != -1) {
			sb.append("&xres=").append(Converter.stringToHEX(String.valueOf(w)));
		}

		if (presizeimages) {
			sb.append("&mode=1");
		}

		return sb.toString();
	}

	protected String searchURL(String wosid, String share, String path, String text, int mode, int age,
			int max, int offset) {

		StringBuilder sb = new StringBuilder();
		sb.append(getBaseURL());
		sb.append("search?wosid=").append(wosid);
		sb.append("&share=").append(Converter.stringToHEX(share));
		if (path != null) {
			sb.append("&path=").append(Converter.stringToHEX(path));
		}
		// q is always present, and a null text is sent as an empty query.
		String query = text != null ? text : "";

		sb.append("&q=").append(Converter.stringToHEX(query));
		// Only positive mode, age, max and offset values are sent; zero or below means the server
		// default.
		if (mode > 0) {
			sb.append("&mode=").append(Converter.stringToHEX(String.valueOf(mode)));
		}
		if (age > 0) {
			sb.append("&age=").append(Converter.stringToHEX(String.valueOf(age)));
		}
		if (max > 0) {
			sb.append("&max=").append(Converter.stringToHEX(String.valueOf(max)));
		}
		if (offset > 0) {
			sb.append("&offset=").append(Converter.stringToHEX(String.valueOf(offset)));
		}

		return sb.toString();

	}

	protected String uploadURL(String wosid) {
		return getUploadURL() + "?wosid=" + wosid;
	}

	/**
	 * Offset -1 and buffer size -1 omit those parameters; the modification time is sent as plain
	 * epoch milliseconds, not hex.
	 */
	protected String downloadURL(String wosid, String share, String path, String item, long offset, Date lastMod,
			int buffersize) {
		StringBuilder sb = new StringBuilder();
		sb.append(getBaseURL());
		sb.append("download?wosid=").append(wosid);
		sb.append("&share=").append(Converter.stringToHEX(share));
		if (path != null) {
			sb.append("&path=").append(Converter.stringToHEX(path));
		}
		if (item != null) {
			sb.append("&item=").append(Converter.stringToHEX(item));
		}
		if (offset != -1) {
			sb.append("&offset=").append(Converter.stringToHEX(String.valueOf(offset)));
		}
		if (lastMod != null) {
			sb.append("&modified=").append(lastMod.getTime());
		}
		if (buffersize != -1) {
			sb.append("&buffersize=").append("=").append(Converter.stringToHEX(String.valueOf(buffersize)));
		}
		return sb.toString();
	}

	/**
	 * Lazily combines host and APP_URL; buildHostURL clears the cache when the server changes.
	 */
	protected String getBaseURL() {
		if (baseUrl == null)
			baseUrl = host + APP_URL;
		return baseUrl;
	}

	protected String getUploadURL() {
		if (uplUrl == null)
			uplUrl = host + APP_UPL_URL;
		return uplUrl;
	}

	/**
	 * Builds a PKCS#1 v1.5 type 2 block, 0x00 0x02 nonzero padding 0x00 followed by challenge and
	 * password, encrypts it with RSA using the given modulus and exponent, and returns the result
	 * as hex of exactly the modulus byte length.
	 */
	public static String getEncryptedPassword(byte passwordBytes[], BigInteger key, BigInteger exp, byte challenge[])
			throws IllegalBlockSizeException, UnrecoverableKeyException {
		// A password over 64 bytes is refused before any work.
		if (passwordBytes.length > 64) {
			throw new IllegalBlockSizeException("PasswordKey.Only_Passwords_up_to_{0}_bytes_are_supported");
		}
		if (key == null || exp == null) {
			throw new UnrecoverableKeyException("PasswordKey.No_Public_Key_received_from_server");
		}

		// A null challenge is treated as empty, so the block then carries only the password.
		if (challenge == null)
			challenge = new byte[0];

		// calculate the byte size of the modulus
		int keyLength = (key.bitLength() + 7) >>> 3;
		// allocate buffer and fill with random bytes
		byte[] buffer = new byte[keyLength];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(buffer);
		// index of the next replacement byte, taken from the end of the buffer
		int i = keyLength - 1;
		// Position of the separating zero byte. Example: a 1024-bit modulus gives keyLength 128
		// and i 127; with a 16-byte challenge and an 8-byte password zstop is 103, padding fills
		// 2..102, the challenge fills 104..119 and the password fills 120..127.
		int zstop = i - challenge.length - passwordBytes.length;
		// replace zero bytes in the padding
		for (int l = 2; l < zstop; l++) {
			// Padding bytes must be nonzero, so each zero is replaced, first with bytes from the
			// tail that the data later overwrites, then from the start of the buffer and, once i
			// drops below 0, with fresh random values.
			if (buffer[l] == 0) {
				buffer[l] = i < 0 ? (byte) sr.nextInt(256) : buffer[i];
				if (i == zstop)
					i = 1;
				else
					i--;
				// The replacement could itself be zero, so the same position is tested again.
				l--; // check the replaced byte again
			}
		}
		// set fixed bytes
		buffer[0] = 0x00;
		buffer[1] = 0x02;
		// Written after the padding loop, so the separator and the two header bytes are fixed
		// whatever the loop put there.
		buffer[zstop] = 0x00; // 0 byte separates padding from actual auth data
		int start = zstop + 1;
		// copy challenge into buffer
		System.arraycopy(challenge, 0, buffer, start, challenge.length);
		// copy passwordBytes into buffer
		System.arraycopy(passwordBytes, 0, buffer, start + challenge.length, passwordBytes.length);
		// clean passwordBytes from memory
		Arrays.fill(passwordBytes, (byte) 0x00);

		// The leading 0x00 keeps the number positive and below the modulus.
		BigInteger message = new BigInteger(buffer);
		BigInteger groupElement = message.modPow(exp, key);
		// toByteArray may add a leading sign byte or be shorter than the modulus, so the result is
		// normalised below.
		byte[] exchangeValue = groupElement.toByteArray();

		// pad the exchanged value to the correct length with zero bytes
		byte[] paddedPwk = buffer;
		// len equals the length toByteArray returns. Example with keyLength 128: bitLength 1024
		// gives len 129, so insertLength 1 skips the sign byte; bitLength 1015 gives len 127, so
		// one leading zero is written and 127 bytes are copied from offset 1.
		int len = (groupElement.bitLength() >>> 3) + 1;
		int insertLength = len > keyLength ? 1 : 0;
		i = keyLength;
		// The plaintext buffer is reused for the output, and these zero bytes left-pad a short
		// result up to keyLength.
		while (i > len) {
			paddedPwk[keyLength - i--] = 0x00;
		}
		System.arraycopy(exchangeValue, insertLength, paddedPwk, keyLength - i, i);
		return Converter.byteArrayToHex(paddedPwk);
	}
}
