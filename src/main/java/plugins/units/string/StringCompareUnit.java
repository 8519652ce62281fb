/*
 * Tests two strings with a comparison picked by index and reports the outcome twice, as a boolean
 * output and by choosing between the True and False triggers. setupPorts loads the selector with
 * operationNames, and execute maps the chosen index onto ComparisonOp.values(). Both follow the
 * enum's declaration order, so a new operation must be added at the same position in each. In
 * case-insensitive mode both strings are lowercased before the operation runs.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

@UnitDoc(
    doc = "Compares two incoming Strings based on a condition.")
@UnitPluginImpl(
    name = "String Compare",
    version = "1.0",
    uid = -1369540196561047161L,
    defaultOutputTriggerName = "True",
    defaultFailTriggerUid = "trgf",
    defaultFailTriggerName = "False")
public class StringCompareUnit extends UnitPlugin {
  protected static final long serialVersionUID = -1369540196561047161L;

  @PortDoc(doc = "First string to compare")
  @StringPortParam(name = "1st String", uid = "str1", isInput = true)
  public StringPort input1stString;

  @PortDoc(doc = "Comparison type")
  @IndexPortParam(name = "Comparison", uid = "comp", isInput = true)
  public IndexPort inputComparison;

  @PortDoc(doc = "Second string to compare")
  @StringPortParam(name = "2nd String", uid = "str2", isInput = true)
  public StringPort input2ndString;

  @PortDoc(doc = "Case-sensitive flag")
  @BooleanPortParam(name = "Case Sensitive", uid = "case", isInput = true)
  public BooleanPort inputCaseSensitive;

  @PortDoc(doc = "Comparison output result")
  @BooleanPortParam(name = "Result", uid = "resu", isOutput = true)
  public BooleanPort outputResult;

  /**
   * Display names are listed in the same order as the enum constants, because the selector index
   * is used directly as an ordinal.
   */
  static final String[] operationNames = {
      ComparisonOp.IS_EQUAL.toString(), ComparisonOp.IS_NOT_EQUAL.toString(),
      ComparisonOp.CONTAINS.toString(), ComparisonOp.STARTS_WITH.toString(),
      ComparisonOp.ENDS_WITH.toString()};

  private static enum ComparisonOp {
    IS_EQUAL("Is Equal") {
      @Override
      boolean perform(String s1, String s2) {
        // compareTo returns zero exactly when the strings hold the same characters, as equals
        // would report.
        return s1.compareTo(s2) == 0;
      }
    },
    IS_NOT_EQUAL("Is Not Equal") {
      @Override
      boolean perform(String s1, String s2) {
        return s1.compareTo(s2) != 0;
      }
    },
    CONTAINS("Contains") {
      @Override
      boolean perform(String s1, String s2) {
        // A semicolon turns s2 into a list of alternatives, and the result is true if s1 contains
        // any one of them. Example: s1 "hello world" with s2 "foo;world" counts one match and
        // returns true.
        if (s2.contains(";")) {
          int matches = 0;
          // String.split drops trailing empty pieces, so "a;" tests only "a".
          String[] multi_values = s2.split(";");
          for (int i = 0; i < multi_values.length; i++)
            if (s1.contains(multi_values[i]))
              matches++;
          return matches > 0;
        } else {
          return s1.contains(s2);
        }
      }
    },
    STARTS_WITH("Starts With") {
      @Override
      boolean perform(String s1, String s2) {
        return s1.startsWith(s2);
      }
    },
    ENDS_WITH("Ends With") {
      @Override
      boolean perform(String s1, String s2) {
        return s1.endsWith(s2);
      }
    };

    private final String opName;

    private ComparisonOp(String opName) {
      this.opName = opName;
    }

    @Override
    public String toString() {
      return opName;
    }

    abstract boolean perform(String s1, String s2);
  }

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  protected void setupPorts() {
    inputComparison.setItems(operationNames);
  }

  @Override
  public void execute(Workflow _workflow) {
    String s1 = input1stString.get();
    String s2 = input2ndString.get();

    // Lowercasing uses the default locale, so results for some letters depend on the platform
    // setting.
    if (!inputCaseSensitive.get()) {
      s1 = s1.toLowerCase();
      s2 = s2.toLowerCase();
    }

    // An index outside the five constants throws ArrayIndexOutOfBoundsException.
    boolean result = ComparisonOp.values()[inputComparison.get()].perform(s1, s2);
    outputResult.set(result);

    // Selects the True or False trigger named in the class annotation, according to the result.
    setDefaultTrigger(result);
  }

}
