/*
 * Holds one source file together with its matching target file.
 */
package plugins.units.file;

import java.io.File;

class FileSyncPair {

	File sourceFile;
	File targetFile;
	
	FileSyncPair (File _source, File _target) {
		sourceFile = _source;
		targetFile = _target;
	}
	
}
