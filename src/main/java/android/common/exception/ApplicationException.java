package android.common.exception;

/**
 * An error of the application, with the name of the place that raised it.
 */
public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String _source;

	public ApplicationException(String message) {
		super(message);
		_source = null;
	}

	public ApplicationException(String source, String message) {
		super(source + ": " + message);
		_source = source;
	}

	public ApplicationException(String source, String message, Throwable cause) {
		super(source + ": " + message, cause);
		_source = source;
	}

	public String getSource() {
		return _source;
	}
}
