package com.cyvolio.share.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File kinds by name extension and link kinds by scheme. A name or URL may carry a query or
 * fragment; the extension is read before it. Null input matches nothing.
 */
public class FileTypeUtil {
	private static final Set<String> VIDEO = set("rmvb", "rm", "avi", "mkv", "mp4", "3gp", "flv",
			"f4v", "wmv", "mpg", "mpeg", "mov", "ts", "asf", "m4v", "vob", "webm");
	private static final Set<String> AUDIO = set("mp3", "wma", "wav", "aac", "ogg", "flac", "ape",
			"m4a", "amr", "mid");
	private static final Set<String> IMAGE = set("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final Set<String> ARCHIVE = set("zip", "rar", "7z", "tar", "gz", "bz2", "iso");
	private static final Set<String> DOCUMENT = set("doc", "docx", "xls", "xlsx", "ppt", "pptx",
			"pdf", "wps");
	private static final Set<String> TEXT = set("txt", "log", "ini");
	private static final Set<String> HTML = set("htm", "html", "shtml");

	private static Set<String> set(String... exts) {
		return new HashSet<String>(Arrays.asList(exts));
	}

	/** Lower-case extension of the last path segment, "" when there is none. */
	private static String ext(String name) {
		if (name == null) {
			return "";
		}
		String s = name.toLowerCase(Locale.US);
		int cut = s.indexOf('?');
		if (cut != -1) {
			s = s.substring(0, cut);
		}
		cut = s.indexOf('#');
		if (cut != -1) {
			s = s.substring(0, cut);
		}
		int dot = s.lastIndexOf('.');
		return dot > s.lastIndexOf('/') ? s.substring(dot + 1) : "";
	}

	private static boolean hasScheme(String url, String... schemes) {
		if (url == null) {
			return false;
		}
		String s = url.trim().toLowerCase(Locale.US);
		for (String scheme : schemes) {
			if (s.startsWith(scheme)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVideoFile(String name) {
		return VIDEO.contains(ext(name));
	}

	public static boolean isAudioFile(String name) {
		return AUDIO.contains(ext(name));
	}

	public static boolean isImageFile(String name) {
		return IMAGE.contains(ext(name));
	}

	public static boolean isArchiveFile(String name) {
		return ARCHIVE.contains(ext(name));
	}

	public static boolean isApkFile(String name) {
		return "apk".equals(ext(name));
	}

	public static boolean isExeFile(String name) {
		String e = ext(name);
		return "exe".equals(e) || "msi".equals(e);
	}

	public static boolean isPdfFile(String name) {
		return "pdf".equals(ext(name));
	}

	public static boolean isDoc(String name) {
		String e = ext(name);
		return "doc".equals(e) || "docx".equals(e);
	}

	public static boolean isPpt(String name) {
		String e = ext(name);
		return "ppt".equals(e) || "pptx".equals(e);
	}

	public static boolean isXls(String name) {
		String e = ext(name);
		return "xls".equals(e) || "xlsx".equals(e);
	}

	public static boolean isDocumentFile(String name) {
		return DOCUMENT.contains(ext(name));
	}

	public static boolean isTextFile(String name) {
		return TEXT.contains(ext(name));
	}

	public static boolean isHtmlFile(String name) {
		return HTML.contains(ext(name));
	}

	public static boolean isFlashFile(String name) {
		return "swf".equals(ext(name));
	}

	public static boolean isTorrentFile(String name) {
		return "torrent".equals(ext(name));
	}

	/** A link to a .torrent file, also when wrapped in a thunder:// link. */
	public static boolean isTorrentUrl(String url) {
		return isTorrentFile(isThunderUrl(url) ? decodeThunderUrl(url) : url);
	}

	public static boolean isMagnetUrl(String url) {
		return hasScheme(url, "magnet:");
	}

	public static boolean isEd2kUrl(String url) {
		return hasScheme(url, "ed2k://");
	}

	public static boolean isThunderUrl(String url) {
		return hasScheme(url, "thunder://");
	}

	public static boolean isHttpUrl(String url) {
		return hasScheme(url, "http://", "https://");
	}

	public static boolean isStreamUrl(String url) {
		return hasScheme(url, "rtsp://", "mms://", "mmsh://", "rtmp://");
	}

	public static boolean isLocalFile(String url) {
		return hasScheme(url, "file://");
	}

	/** file:///sdcard/a.torrent -> /sdcard/a.torrent */
	public static String toLocalPath(String url) {
		return url.trim().substring("file://".length());
	}

	public static boolean isValidDownloadUrl(String url) {
		return isHttpUrl(url) || hasScheme(url, "ftp://") || isThunderUrl(url)
				|| isMagnetUrl(url) || isEd2kUrl(url);
	}

	/**
	 * thunder:// carries Base64 of "AA" + url + "ZZ"; gives the inner url, or "" when it does not
	 * decode.
	 */
	public static String decodeThunderUrl(String url) {
		String s = CommonUtils.decodeBase64(url.trim().substring("thunder://".length()));
		if (s == null) {
			return "";
		}
		if (s.startsWith("AA")) {
			s = s.substring(2);
		}
		if (s.endsWith("ZZ")) {
			s = s.substring(0, s.length() - 2);
		}
		return s;
	}

	/** Task type of an offline task for a link: 4 stream, 10 magnet, 1 torrent, 0 any other. */
	public static int getFileType(String url) {
		if (isStreamUrl(url)) {
			return 4;
		} else if (isMagnetUrl(url)) {
			return 10;
		} else if (isTorrentUrl(url)) {
			return 1;
		}
		return 0;
	}
}
