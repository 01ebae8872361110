package com.ixrarel.cache;

/**
 * cache get回调异常。Wraps the exception thrown by a {@link CacheGetCallback}, which stays its
 * cause.
 */
public class CallbackException extends RuntimeException {

    private static final long serialVersionUID = 6419526472356830713L;

    public CallbackException(Throwable cause) {
        super(cause);
    }

}
