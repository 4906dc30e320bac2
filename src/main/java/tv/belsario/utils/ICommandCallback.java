package tv.belsario.utils;

/**
 * The outcome of a Command: exactly one of the two is called.
 */
public interface ICommandCallback<T> {

    void onSuccess(T value);

    void onFailure(BelsarioError error);
}
