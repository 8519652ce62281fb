/*
 * Runtime exception that carries a process exit code with its message; the one-argument
 * constructor sets the code to 1.
 */
package plugins.units.file;

class TerminatingException extends RuntimeException {
  private static final long serialVersionUID = -3932403807233010107L;
  private final int exitCode;

  public TerminatingException(String message, int exitCode) {
    super(message);
    this.exitCode = exitCode;
  }

  public TerminatingException(String message) {
    super(message);
    exitCode = 1;
  }

  public int getExitCode() {
    return exitCode;
  }
}
