package android.common.exception;

/**
 * Raised for a value or operation that the code does not support, such as an unknown enum code.
 */
public class NotSupportedException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public NotSupportedException(String source, String message) {
		super(source, message);
	}
}
