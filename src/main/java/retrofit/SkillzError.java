package retrofit;

/**
 * The SDK's API error: a RetrofitError with the same message, URL, response, kind and cause.
 * It lives in package retrofit because RetrofitError's constructor is package-private.
 */
public class SkillzError extends RetrofitError {
    public SkillzError(RetrofitError error) {
        super(error.getMessage(), error.getUrl(), error.getResponse(), null, error.getSuccessType(), error.getKind(), error.getCause());
    }
}
