package mellevex.exception;

/**
 * An error to be shown on a page: its message, the page to return to and the title of the report.
 */
public class IMGeneralException extends IMException {
  private static final long serialVersionUID = 1L;
  String page;
  String title;

  public IMGeneralException(String message, String page, String title, Throwable cause) {
    super(message);
    this.page = page;
    this.title = title;
    if (cause != null) initCause(cause);
  }
}
