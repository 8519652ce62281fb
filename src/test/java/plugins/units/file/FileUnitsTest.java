/*
 * Tests the file units against a JUnit temporary folder, creating sources with the file helper and
 * checking both output ports and the real file system afterwards. Most tests read the printed
 * trace to see which trigger fired, and several reuse one Harness and change inputs between
 * executes.
 */
package plugins.units.file;

import host.Harness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import plugins.units._deprecated.CopyFileUnitOld;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileUnitsTest {
	@TempDir
	Path tmp;

	/** An old enough file, so the write-completion check passes. */
	private String file(String _rel, String _text) throws Exception {
		Path p = tmp.resolve(_rel);
		// Creates any missing parent folders, so nested names such as sub/c.txt work.
		Files.createDirectories(p.getParent());
		Files.writeString(p, _text);
		p.toFile().setLastModified(System.currentTimeMillis() - 60000);
		return p.toString();
	}

	private Harness copy(String _from, String _mode) throws Exception {
		// Copies into dst with prefix x_ and postfix _copy; the mode string decides what happens
		// when the target exists.
		return Harness.start(CopyFileUnit.class, "cfff=" + _from, "cftd=" + tmp + "/dst/", "cfpx=x_", "cfpt=_copy", "cfcm=" + _mode).execute();
	}

	@Test
	void copyModesRenameThenFailOnSecondRenameErrorAndReplace() throws Exception {
		String a = file("src/a.txt", "hi");
		// Mode 1 first writes x_a.txt, then x_a_copy.txt once that name is taken. A third copy
		// fails because both names exist.
		Harness h = copy(a, "1");
		assertEquals(tmp + "/dst/x_a.txt", h.value("cfof"));
		assertTrue(h.printed().contains("trigger cfto"));
		assertEquals(tmp + "/dst/x_a_copy.txt", copy(a, "1").value("cfof"));
		assertTrue(copy(a, "1").printed().contains("trigger f41l"));
		// Mode 2 fails when the target exists, and mode 0 replaces it with the rewritten source.
		assertTrue(copy(a, "2").printed().contains("trigger f41l"));
		file("src/a.txt", "new");
		assertTrue(copy(a, "0").printed().contains("trigger cfto"));
		assertEquals("new", Files.readString(tmp.resolve("dst/x_a.txt")));
	}

	@Test
	void copyOfMissingSourceFiresFail() throws Exception {
		// With a missing source, fail fires and the output stays empty, both with entw at 0 and at
		// 3000.
		Harness h = Harness.start(CopyFileUnit.class, "cfff=" + tmp + "/none.txt", "cftd=" + tmp + "/", "entw=0").execute();
		assertTrue(h.printed().contains("trigger f41l"));
		assertEquals("", h.value("cfof"));
		assertTrue(h.set("entw", "3000").execute().printed().contains("trigger f41l"));
	}

	@Test
	void copyUnderAPlainFileFiresFail() throws Exception {
		String plain = file("plain", "x");
		// The target folder would lie under a plain file, so fail fires.
		Harness h = Harness.start(CopyFileUnit.class, "cfff=" + file("src/a.txt", "hi"), "cftd=" + plain + "/b.txt", "entw=0").execute();
		assertTrue(h.printed().contains("trigger f41l"));
	}

	@Test
	void oldCopyFiresErrorForMissingSourceBadNameAndFileSystemError() throws Exception {
		String plain = file("plain", "x");
		// The old unit reports each case through its Error trigger: a missing source, a folder
		// given as the source, and a target under a plain file.
		Harness h = Harness.start(CopyFileUnitOld.class, "cfff=" + tmp + "/none.txt", "cftd=" + tmp + "/dst", "entw=0").execute();
		assertTrue(h.printed().contains("trigger cfer (Error)"));
		assertTrue(h.set("cfff", tmp + "/src/").execute().printed().contains("trigger cfer (Error)"));
		assertTrue(h.set("cfff", plain).set("cftd", plain + "/b.txt").execute().printed().contains("trigger cfer (Error)"));
	}

	@Test
	void oldCopyCopiesWithPrefixAndRaisesErrorWhenTargetExists() throws Exception {
		String a = file("src/a.txt", "hi");
		Files.createDirectories(tmp.resolve("dst"));
		Harness h = Harness.start(CopyFileUnitOld.class, "cfff=" + a, "cftd=" + tmp + "/dst", "cfpx=x_", "entw=0").execute();
		assertTrue(h.printed().contains("trigger cfto (Success)"));
		assertEquals("hi", Files.readString(tmp.resolve("dst/x_a.txt")));
		// Setting cfcm to 2 and copying again meets the existing x_a.txt and fires Error.
		h.set("cfcm", "2").execute();
		assertTrue(h.printed().contains("trigger cfer (Error)"));
	}

	@Test
	void createDirectorySetsPermissionsOnEachNewLevelAndRejectsShortMode() throws Exception {
		Harness h = Harness.start(CreateDirectoryUnit.class, "path=" + tmp + "/x/y", "perm=rwxr-x---").execute();
		assertEquals(true, h.value("crea"));
		// Only x is checked, the first level the run created, and its permissions match the mode
		// string.
		assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(tmp.resolve("x"))));
		h.printed();
		// A three-character mode is refused before anything is made, so there is no trigger and no
		// folder z.
		h.set("path", tmp + "/z").set("perm", "rwx").execute();
		assertFalse(h.printed().contains("trigger"));
		assertFalse(Files.exists(tmp.resolve("z")));
	}

	@Test
	void createDirectoryUnderAPlainFileFiresFail() throws Exception {
		Harness h = Harness.start(CreateDirectoryUnit.class, "path=" + file("plain", "x") + "/sub").execute();
		assertEquals(true, h.value("err_"));
		assertTrue(h.printed().contains("trigger f41l"));
	}

	@Test
	void deleteRemovesFileAndKeepsNonEmptyFolderWhenOnlyEmpty() throws Exception {
		String f = file("d/e/f", "x");
		Harness h = Harness.start(DeleteFileUnit.class, "dl02=" + f).execute();
		// A file path deletes the file and fires dl06.
		assertTrue(h.printed().contains("trigger dl06") && !new File(f).exists());
		file("d/e/g", "x");
		// With onem true, a folder that still holds g is left alone and nothing fires; with onem
		// false, the whole tree goes.
		h.set("dl02", tmp + "/d").set("onem", "true").execute();
		assertFalse(h.printed().contains("trigger"));
		h.set("onem", "false").execute();
		assertFalse(Files.exists(tmp.resolve("d")));
	}

	@Test
	void emptyTreeDeleteKeepsRootAndHiddenOnlyFoldersUnlessIgnored() throws Exception {
		Files.createDirectories(tmp.resolve("r/a/b"));
		file("r/c/.hidden", "");
		file("r/d/keep", "");
		// r/a/b is an empty chain and is removed. r/c holds only a hidden file and stays until
		// igno is set. r/d holds a visible file and stays in both runs.
		Harness h = Harness.start(EmptyFolderDeleteUnit.class, "root=" + tmp + "/r").execute();
		assertFalse(Files.exists(tmp.resolve("r/a")));
		assertTrue(Files.exists(tmp.resolve("r/c")));
		h.set("igno", "true").execute();
		assertFalse(Files.exists(tmp.resolve("r/c")));
		assertTrue(Files.exists(tmp.resolve("r/d/keep")));
		h.printed();
		// An empty root fires no trigger.
		h.set("root", "").execute();
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void emptyTreeDeleteFailsWhenAFolderIsGoneMidWalk() throws Exception {
		Files.createDirectories(tmp.resolve("r/x"));
		// The link .up resolves inside r/x back to r/x itself, so the walk meets a folder that is
		// already gone and fail fires.
		Files.createSymbolicLink(tmp.resolve("r/x/.up"), Path.of("."));
		Harness h = Harness.start(EmptyFolderDeleteUnit.class, "root=" + tmp + "/r", "igno=true").execute();
		assertTrue(h.printed().contains("trigger f41l"));
	}

	@Test
	void emptyTreeDeleteTakesARootWithASpaceInItsName() throws Exception {
		Files.createDirectories(tmp.resolve("sp ace/a/b"));
		// The space must not split the root path: the empty children go and the root itself stays.
		Harness.start(EmptyFolderDeleteUnit.class, "root=" + tmp + "/sp ace").execute();
		assertFalse(Files.exists(tmp.resolve("sp ace/a")));
		assertTrue(Files.exists(tmp.resolve("sp ace")));
	}

	@Test
	void fileExistsFiresTrueOrFalse() throws Throwable {
		String f = file("e.txt", "");
		assertTrue(Harness.start(FileCheckUnit.class, "file=" + f).execute().printed().contains("trigger trgt (True)"));
		Harness h = Harness.start(FileCheckUnit.class, "file=" + tmp + "/none").execute();
		assertEquals(false, h.value("exis"));
		assertTrue(h.printed().contains("trigger trgf (False)"));
		// An empty path fires False as well.
		assertTrue(h.set("file", "").execute().printed().contains("trigger trgf (False)"));
		// The file was backdated a minute, well past the 1000 ms given in fcwd, so writ reports
		// true.
		h.set("file", f).call("writ", "fcwd=1000");
		assertEquals(true, h.result("resu"));
	}

	@Test
	void fileParent() throws Exception {
		assertEquals("/tmp/a", Harness.start(FileParentUnit.class, "file=/tmp/a/b.txt").execute().value("prnt"));
	}

	@Test
	void fileReaderReadsBytesAndLogsRefusedConnection() throws Exception {
		String f = file("r.txt", "hello\n");
		Harness h = Harness.start(FileReaderUnit.class, "iurl=file:" + f).execute();
		assertEquals(6, h.value("size"));
		assertTrue(h.printed().contains("cont (Content) = 68 65 6c 6c 6f 0a (6 bytes)"));
		// Needs the --add-exports flags: without them the catch of sun.net.ftp's type throws.
		h.set("iurl", "http://127.0.0.1:1/").execute();
		// Port 1 on the local host refuses the connection, so no trigger fires.
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void fileSize() throws Exception {
		Harness h = Harness.start(FileSizeUnit.class, "file=" + file("s.txt", "12345")).execute();
		assertEquals(5L, h.value("size"));
		// A folder path reports size 0.
		assertTrue(h.set("file", tmp.toString()).execute().printed().contains("size (Size) = 0"));
	}

	@Test
	void fileWriterCreatesFoldersAndAppends() throws Exception {
		String f = tmp + "/new/out.txt";
		Harness.start(FileWriterUnit.class, "iurl=" + f, "cont=hello", "aplb=true").execute();
		Harness h = Harness.start(FileWriterUnit.class, "iurl=" + f, "cont=world", "appe=true").execute();
		// Together the two runs leave hello and world separated by the platform line separator,
		// and the new folder is created along the way.
		assertEquals("hello" + System.lineSeparator() + "world", Files.readString(Path.of(f)));
		// An empty target path fires fail.
		assertTrue(h.set("iurl", "").execute().printed().contains("trigger f41l"));
	}

	@Test
	void fileListFiltersAndDepth() throws Exception {
		for (String n : new String[] {"a.txt", "b.JPG", ".x.txt", "sub/c.txt", ".h/d.txt"}) file(n, "x");
		String d = tmp.toString();
		Harness h = Harness.start(ListFilesUnit.class, "path=" + d, "vaex=txt", "recu=true", "ofil=true", "odir=true", "wcod=0").execute();
		// A recursive listing of files and folders with extension txt leaves out the hidden .x.txt
		// and the .h folder, and reports b.JPG as skipped.
		assertEquals(List.of(d + "/a.txt", d + "/sub/", d + "/sub/c.txt"), ((List<?>) h.value("cont")).stream().sorted().toList());
		assertEquals(List.of(d + "/b.JPG"), h.value("skip"));
		h = Harness.start(ListFilesUnit.class, "path=" + d, "vaex=txt", "ofil=true", "hfil=true", "wcod=0").execute();
		// Without recursion but with hfil set, the hidden .x.txt joins a.txt.
		assertEquals(List.of(d + "/.x.txt", d + "/a.txt"), ((List<?>) h.value("cont")).stream().sorted().toList());
		h = Harness.start(ListFilesUnit.class, "path=" + d, "recu=true", "ofil=true", "iept=a\\..*", "dept=sub", "wcod=0").execute();
		// With the iept pattern a\..* and dept sub, a recursive walk lists only b.JPG.
		assertEquals(List.of(d + "/b.JPG"), h.value("cont"));
		file("busy.txt", "x");
		Files.writeString(tmp.resolve("busy.txt"), "now");
		// busy.txt was just rewritten, so with wcod at 60000 it shows up in the busy output.
		h.set("wcod", "60000").execute();
		assertEquals(List.of(d + "/busy.txt"), ((List<?>) h.value("busy")).stream().filter(s -> s.toString().contains("busy")).toList());
		h.printed();
		// A missing folder fires no trigger.
		assertFalse(h.set("path", d + "/nope").execute().printed().contains("trigger"));
	}

	@Test
	void mountedDisksFindTheRootStoreByName() throws Throwable {
		// The store holding the root folder supplies a name that the unit must list and accept in
		// tota.
		String name = Files.getFileStore(Path.of("/")).name();
		Harness h = Harness.start(MountedDisksUnit.class).execute();
		assertTrue(((List<?>) h.value("moun")).contains(name));
		h.call("tota", "path=" + name);
		assertEquals(Files.getFileStore(Path.of("/")).getTotalSpace(), h.result("tota"));
		// An unknown store name fires errt.
		assertTrue(h.call("type", "path=no such store").printed().contains("trigger errt (Fail)"));
	}

	@Test
	void pathMergerPutsNameUnderNewFolder() throws Exception {
		assertEquals("/out/clip.mov", Harness.start(PathMergerUnit.class, "pm03=/in/clip.mov", "pm04=/out").execute().value("pm05"));
		// The full name a.tar.gz is kept, and a trailing slash on the folder adds no second slash.
		assertEquals("/out/x/a.tar.gz", Harness.start(PathMergerUnit.class, "pm03=/in/a.tar.gz", "pm04=/out/x/").execute().value("pm05"));
	}

	@Test
	void pathSplitterSplitsOnLastDot() throws Exception {
		Harness h = Harness.start(PathSplitterUnit.class, "ipat=/a/b/c.tar.gz").execute();
		// The split happens at the last dot, so c.tar.gz gives the name c.tar and the extension
		// gz.
		assertEquals(List.of("/a/b", "c.tar", "gz"), List.of(h.value("opat"), h.value("name"), h.value("ext_")));
		h.set("ipat", "/a/.hidden").execute();
		// A name whose only dot leads it has no extension, and a bare name has an empty folder.
		assertEquals(List.of(".hidden", ""), List.of(h.value("name"), h.value("ext_")));
		assertEquals("", h.set("ipat", "file.txt").execute().value("opat"));
	}

	@Test
	void pathTransformResolvesPatterns() throws Exception {
		Harness h = Harness.start(PathTransformUnit.class, "inpf=/the/path/to/a/file.txt", "inop=../../another/backup-$filename.bak").execute();
		// From the folder /the/path/to/a, ../../ climbs to /the/path, and $filename stands for the
		// name without its extension, file.
		assertEquals("/the/path/another/backup-file.bak", h.value("_out"));
		assertEquals("/the/path/to/a/x/", h.set("inop", "$path/x/").execute().value("_out"));
		assertEquals("file.txt.bak", h.set("inop", "$file.bak").execute().value("_out"));
		// Climbing past the root stops there: five ../ from /a end at /.
		assertEquals("/x", h.set("inpf", "/a/b.txt").set("inop", "../../../../../x").execute().value("_out"));
	}
}
