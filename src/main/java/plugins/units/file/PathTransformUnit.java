/*
 * Builds an output path from an input path and a pattern, expanding the $-keywords in each pattern
 * segment and walking .. and . segments from the input's directory. A listener registered in
 * setupPorts marks the unit dirty on any input change, and execute recomputes only while that flag
 * is set, then clears it. replaceStrings does the keyword substitution for both the single-segment
 * and the multi-segment route through execute.
 */
package plugins.units.file;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.File;
import java.util.regex.Pattern;

@UnitDoc(doc = "Unit to transform a path. This unit operates on the input path.The following keywords can be used in 'Output Pattern' "
    + "to access parts of the Input Path or navigate the path:"
    + "\n<br>"
    + "<br>- $path: the original path"
    + "\n<br>- $file: the original file + extension"
    + "\n<br>- $filename: the original filename (without extension)"
    + "\n<br>- $ext: the original file extension"
    + "\n<br>- ..: one path up"
    + "\n<br>- .: stay in the same folder"
    + "\n<br>"
    + "\n<br><u>Example:</u>"
    + "\n<br>Input Path: /the/path/to/a/file.txt"
    + "\n<br>Output Pattern: ../../another/backup-$filename.bak"
    + "\n<br>Result: /the/path/another/backup-file.bak")
@UnitPluginImpl(name = "Path Transform", version = "1.0", uid = 6726043345546296490L)
public class PathTransformUnit extends UnitPlugin {

  protected static final long serialVersionUID = 6726043345546296490L;
  private static final String PATH_STR = "$path";
  private static final String FILENAME_STR = "$filename";
  private static final String FILE_STR = "$file";
  private static final String EXT_STR = "$ext";
  private static final String PATH_UP = "..";
  private static final String PATH_STAY = ".";

  @PortDoc(doc = "Input Path to transform")
  @StringPortParam(isInput = true, name = "Input Path", uid = "inpf")
  public StringPort inputPathFile;

  @PortDoc(doc = "Output Pattern: use $path, $file, $filename, $ext and .. or . to transform the input path")
  @StringPortParam(isInput = true, name = "Output Pattern", uid = "inop")
  public StringPort inputOutputPattern;

  @PortDoc(doc = "The transformed path")
  @StringPortParam(isOutput = true, name = "Output", uid = "_out")
  public StringPort outputPath;

  /**
   * Set by the input listener and at setup; lets execute skip recomputation when no input has
   * changed since the last run.
   */
  private boolean changed;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[]{UnitCategory.FILE, UnitCategory.STRING};
  }

  @Override
  public void setupPorts() {
    setInputValueChangeListener(value -> changed = true);
    // Starts dirty so the first execute always produces an output.
    changed = true;
  }

  @Override
  public void execute(Workflow workflow) {
    if (changed) {
      String originalPathFile = FileUtils.checkPath(inputPathFile.get(), workflow);

      File f = new File(originalPathFile);
      String origPath = f.getAbsolutePath();
      String origName = f.getName();
      // Only the last dot is cut, so "archive.tar.gz" gives the name "archive.tar".
      int pIndex = origName.lastIndexOf('.');
      if (pIndex != -1) {
        origName = origName.substring(0, pIndex);
      }
      String origExt = FileUtils.getFileExtension(originalPathFile);

      // An existing directory given with a trailing separator is itself the base, with empty name
      // and extension; every other input, including a file path, uses its parent directory as the
      // base and as $path.
      if (!f.isFile() && originalPathFile.endsWith(File.separator)) {
        if (f.isDirectory()) {
          origName = "";
          origExt = "";
        }
      } else {
        f = f.getParentFile();
        origPath = f.getAbsolutePath();
      }

      // An absolute pattern or one starting with $path restarts from the root, so the expanded
      // absolute path is not appended below the input's directory.
      if (inputOutputPattern.get().startsWith(File.separator) || inputOutputPattern.get().startsWith(PATH_STR)) {
        f = new File(File.separator);
      }
      // split drops trailing empty pieces, so a pattern made only of separators yields no parts
      // and leaves the output unset.
      String[] transformparts = inputOutputPattern.get().split(Pattern.quote(File.separator));

      if (transformparts.length > 0) {
        // A single plain segment is returned as the expanded text alone, not resolved against any
        // directory: input /a/file.txt with pattern $filename.bak gives "file.bak".
        if (transformparts.length <= 1 && !transformparts[0].equals(PATH_UP) && !transformparts[0].equals(PATH_STAY)) {
          String s = replaceStrings(transformparts[0], origPath, origName, origExt);
          if (inputOutputPattern.get().endsWith(File.separator)) {
            s += File.separator;
          }
          outputPath.set(s);
        } else {
          // Example: input /the/path/to/a/file.txt with pattern ../../another/backup-$filename.bak
          // starts at /the/path/to/a, climbs twice to /the/path, then appends another and
          // backup-file.bak.
          for (String part : transformparts) {
            if (part.equals(PATH_UP)) {
              if (f.getParent() != null) {
                f = new File(f.getParent());
              } else {
                error("trying to access invalid parent on path: " + f.getAbsolutePath());
              }
            } else if (part.equals(PATH_STAY)) {
              // stay in the same folder
            } else {
              String s = replaceStrings(part, origPath, origName, origExt);
              f = new File(f, s);
            }
          }

          // A trailing separator in the pattern is put back on the result, since getAbsolutePath
          // drops it.
          if (inputOutputPattern.get().endsWith(File.separator)) {
            outputPath.set(f.getAbsolutePath() + File.separator);
          } else {
            outputPath.set(f.getAbsolutePath());
          }
        }
      }

      changed = false;
    }
    // Fires even when nothing was recomputed, so downstream units still run with the previous
    // output.
    setDefaultOutputTrigger();
  }

  private String replaceStrings(String part, String origPath, String origName, String origExt) {
    String s = part;
    s = s.replace(PATH_STR, origPath);
    // $filename must be replaced before $file, because $file is its prefix and would otherwise
    // turn "$filename" into "file.txtname".
    s = s.replace(FILENAME_STR, origName);
    if (!origExt.isEmpty()) {
      s = s.replace(FILE_STR, origName + "." + origExt);
    } else {
      s = s.replace(FILE_STR, origName);
    }
    s = s.replace(EXT_STR, origExt);
    return s;
  }

}
