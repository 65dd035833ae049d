/*
 * Holds either a successful value or an exception; the private constructor means only the nested
 * Success and Error classes can extend it.
 */
package com.talsafen.offlinelib;

public abstract class Result<T> {

    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public T data;

        public Success(T data) {
            this.data = data;
        }
    }

    public static final class Error<T> extends Result<T> {
        public Exception exception;

        public Error(Exception exception) {
            this.exception = exception;
        }
    }
}
