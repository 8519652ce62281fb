// Stand-in for the workflow engine's file helpers: written from what the units call.
package com.toolsonair.core.lib;

import com.toolsonair.core.workflow.model.Workflow;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class FileUtils {

	public static String NEWLINE = System.lineSeparator();

	/** A scheme of two or more letters, so a Windows drive "C:" is not taken for one. */
	private static final Pattern URL_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:.*");
	private static final Pattern WINDOWS_BAD_CHARS = Pattern.compile(".*[<>:\"|?*].*");

	/**
	 * Empty stays empty, URLs ("http:", "file:", ...) and absolute paths pass unchanged, a relative
	 * path is resolved against the workflow's directory (or the current directory). The text is
	 * joined, not normalised, so a trailing separator survives.
	 */
	public static String checkPath(String path, Workflow wf) {
		if (path == null || path.isEmpty())
			return "";
		if (URL_SCHEME.matcher(path).matches() || new File(path).isAbsolute())
			return path;
		File base = wf != null && wf.getDirectory() != null ? wf.getDirectory() : new File("");
		String dir = base.getAbsoluteFile().toPath().normalize().toString();
		return dir.endsWith(File.separator) ? dir + path : dir + File.separator + path;
	}

	/** Syntax check only: a non-empty path with a file name that the file system accepts. */
	public static boolean isValidFilename(String path) {
		if (!isValidFoldername(path) || path.endsWith("/") || path.endsWith(File.separator))
			return false;
		String name = new File(path).getName();
		return !name.isEmpty() && !name.equals(".") && !name.equals("..")
			&& !(File.separatorChar == '\\' && WINDOWS_BAD_CHARS.matcher(name).matches());
	}

	/** Syntax check only: a non-empty path that the file system accepts. */
	public static boolean isValidFoldername(String path) {
		if (path == null || path.isEmpty() || path.indexOf('\0') >= 0)
			return false;
		try {
			Paths.get(path);
			return true;
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/** True when the file exists and its last modification is more than delayMs ago. */
	public static boolean isEntirelyWritten(File file, long delayMs) {
		return file.exists() && System.currentTimeMillis() - file.lastModified() > delayMs;
	}

	/** "dir/a.txt" + "_1" gives "a_1.txt" (a file name, no path). */
	public static String extendFilenameWithString(String fileName, String postfix) {
		String ext = getFileExtension(fileName);
		return getNameOfFile(fileName) + postfix + (ext.isEmpty() ? "" : "." + ext);
	}

	/** "a.txt" gives "a_<current millis>.txt". */
	public static String extendFilenameWithTimestamp(String fileName) {
		return extendFilenameWithString(fileName, "_" + System.currentTimeMillis());
	}

	/** "a.txt" gives "a_yyyyMMdd_HHmmss.txt" with the current local date and time. */
	public static String extendFilenameWithDateTime(String fileName) {
		return extendFilenameWithString(fileName, new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date()));
	}

	/** Copies the tree under from into to (created if missing); existing files are replaced only with overwrite. */
	public static void copyDirectory(final Path from, final Path to, final boolean overwrite) throws IOException {
		final StandardCopyOption[] options = overwrite
			? new StandardCopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES }
			: new StandardCopyOption[] { StandardCopyOption.COPY_ATTRIBUTES };
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, to.resolve(from.relativize(file).toString()), options);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/** The file name without its last extension: "/in/a.tar.gz" gives "a.tar". */
	public static String getNameOfFile(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** The last extension without the dot, "" if none: "/in/a.tar.gz" gives "gz". */
	public static String getFileExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
