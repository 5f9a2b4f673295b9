package com.belmemex.p2prs.client;

/**
 * <p>Title: PublishException</p>
 * <p>Description: An <tt>Exception</tt> depicting a <em> publish </em>
 * 		that is unsuccessful.</p>
 *
 */
public class PublishException extends RuntimeException {

    public PublishException() {
        super();
    }

    public PublishException(String str) {
        super(str);
    }

    public PublishException(Throwable inner) {
        super(inner);
    }

    public PublishException(String str, Throwable inner) {
        super(str, inner);
    }

	/**
	 * Keep unchanged to stay serial-compatible with earlier serialized instances.
	 */
	private static final long serialVersionUID = 1372105109135886854L;
}
