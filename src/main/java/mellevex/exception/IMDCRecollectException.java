package mellevex.exception;

/**
 * Indicates the exception happened during IMDC.
 */
public class IMDCRecollectException extends Exception {
	private static final long serialVersionUID = 1L;
	String title;
	
	/**
	 * Keeps a short title apart from the detailed message passed to Exception.
	 */
	public IMDCRecollectException(String pTitle, String pMessage) {
		super(pMessage);
		title = pTitle;
	}
	
	/** 
	 * Gets brief description of the exceptions.
	 */
	public String getTitle() {
		return title;
	}
}
