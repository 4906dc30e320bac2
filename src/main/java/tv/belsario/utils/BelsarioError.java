/*
 * An immutable error value that can only be made through the two newError factories. One factory
 * takes a code and a message; the other takes a message alone and leaves the code null. Only the
 * code has a getter.
 */
package tv.belsario.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BelsarioError {

    @Nullable
    private final String code;
    @NonNull
    private final String message;

    private BelsarioError(@Nullable String code, @NonNull String message) {
        this.code = code;
        this.message = message;
    }

    @NonNull
    public static BelsarioError newError(@NonNull String code, @NonNull String message) {
        return new BelsarioError(code, message);
    }

    /**
     * Callers that branch on getCode must allow for null when the error came from this overload.
     */
    @NonNull
    public static BelsarioError newError(@NonNull String message) {
        return new BelsarioError(null, message);
    }

    @Nullable
    public String getCode() {
        return code;
    }
}
