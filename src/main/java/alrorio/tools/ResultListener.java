package alrorio.tools;

/**
 * Receives the outcome of a result check; each callback gets the result code.
 */
public interface ResultListener {
    public void onFailure(int code);

    public void onRetry(int code);

    public void onSuccessWithCode(int code);

    public void onCompleteDefault(int code);
}
