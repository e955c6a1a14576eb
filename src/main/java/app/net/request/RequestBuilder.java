/*
 * Holds the state of a request under construction (params, url and the built OkHttp request) and
 * signs requests with "time" and "secret" params whose hash inputs depend on which configured url
 * is targeted. The signing methods call the subclass addParam, so each subclass applies its own
 * encoding to time and secret. Once build has stored request, a CallExecutor hands it to the
 * shared OkHttp client.
 */
package app.net.request;

import android.text.TextUtils;

import com.garribex.chat.ApiConstants;
import com.garribex.chat.AppLogger;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.UserStatus;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.TimeUtils;

import java.util.Map;

import app.net.http.core.HttpCalls;
import app.net.http.core.HttpClientHolder;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

/**
 * Base for the GET, history and POST builders. Subclasses fill params and url, and build
 * sets request before a CallExecutor sends it.
 */
public abstract class RequestBuilder {

    /**
     * Stays null until a subclass's first addParam or params call creates an insertion-ordered
     * map, whose order then sets the order of query or form fields.
     */
    protected Map<String, String> params;
    protected Map<String, String> headers;
    protected Object tag;
    protected String url;
    /**
     * Set by build and read by CallExecutor when the call is made.
     */
    protected Request request;

    private boolean hasAccessToken(UserStatus userStatus) {
        if (userStatus == null) {
            return false;
        }
        return !TextUtils.isEmpty(userStatus.accessToken);
    }

    /** Adds the "time" and "secret" params; how the secret is built depends on the route. */
    public RequestBuilder addSecretParams() {
        // These are substring tests on the whole url, so any url containing "config" anywhere,
        // even in the host or a query, goes unsigned; this check runs before the configured url
        // lookups.
        if (url.contains("config") || url.contains("getCurrentTime")) {
            return this;
        }
        ApiConstants apiConstants = AccountUtil.getApiConstants(MyApplication.getContext());
        // Routes match the configured urls by exact string equality, so the same route with a
        // trailing slash or a query falls through to the default formula.
        if (url.equals(apiConstants.firstUnsignedUrl) || url.equals(apiConstants.secondUnsignedUrl)
                || url.equals(apiConstants.thirdUnsignedUrl)) {
            return this;
        } else {
            String secret;
            String time = String.valueOf(TimeUtils.currentTime());
            String userId;
            UserStatus userStatus = AccountUtil.getUserStatus(MyApplication.getInstance());
            if (url.equals(apiConstants.firstDoubleHashUrl) || url.equals(apiConstants.secondDoubleHashUrl)
                    || url.equals(apiConstants.thirdDoubleHashUrl)) {
                // Without an access token the method returns before adding either param, so the
                // request goes out unsigned rather than failing.
                if (!hasAccessToken(userStatus)) {
                    return this;
                }
                userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
                secret = PayPasswordEncoder.encode(
                        PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time) + userId
                                + userStatus.accessToken);
            } else if (url.equals(apiConstants.fourthDoubleHashUrl) || url.equals(apiConstants.fifthDoubleHashUrl)
                    || url.equals(apiConstants.sixthDoubleHashUrl)) {
                // The second group of three urls uses the same token check and formula as the
                // first.
                if (!hasAccessToken(userStatus)) {
                    return this;
                }
                userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
                secret = PayPasswordEncoder.encode(
                        PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time) + userId
                                + userStatus.accessToken);
            } else if (url.equals(apiConstants.firstTimeOnlyUrl) || url.equals(apiConstants.secondTimeOnlyUrl)
                    || url.equals(apiConstants.thirdTimeOnlyUrl) || url.equals(apiConstants.fourthTimeOnlyUrl)
                    || url.equals(apiConstants.fifthTimeOnlyUrl) || url.equals(apiConstants.sixthTimeOnlyUrl)
                    || url.endsWith(apiConstants.timeOnlyUrlSuffix) || url.equals(apiConstants.seventhTimeOnlyUrl)
                    || url.equals(apiConstants.eighthTimeOnlyUrl)) {
                // Time-only routes need no login: the secret is a single hash of the prefix and
                // time, and urls ending in the configured suffix match here as well as the exact
                // ones.
                secret = PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time);
            } else {
                if (!hasAccessToken(userStatus)) {
                    return this;
                }
                userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
                secret = PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time + userId
                        + userStatus.accessToken);
            }
            // One time value feeds both the hash and this param; both go through the subclass
            // addParam, so a later call with the same keys replaces them.
            addParam("time", time);
            addParam("secret", secret);
            return this;
        }
    }

    /**
     * Adds the same "time" and "secret" pair with two extra inputs: the two password-signed urls
     * hash str2 with the time and append a hash of str, while any other url uses the default
     * formula and ignores both.
     */
    public RequestBuilder addSignedParams(String str, String str2) {
        String secret;
        ApiConstants apiConstants = AccountUtil.getApiConstants(MyApplication.getContext());
        String time = String.valueOf(TimeUtils.currentTime());
        String token = AccountUtil.getUserStatus(MyApplication.getContext()).accessToken;
        if (url.equals(apiConstants.firstPasswordSignedUrl) || url.equals(apiConstants.secondPasswordSignedUrl)) {
            String userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
            secret = PayPasswordEncoder.encode(
                    PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time + str2) + userId + token
                            + PayPasswordEncoder.encode(str));
        } else {
            AppLogger.trace();
            String userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
            secret = PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time + userId + token);
        }
        addParam("time", time);
        addParam("secret", secret);
        return this;
    }

    /**
     * The raw variant hashes str2 and str with the time, the hashed variant hashes str before
     * appending it, and the user-first variant puts the user id and token ahead of the inner hash;
     * other urls get the default formula.
     */
    public RequestBuilder addSignedParamsByOp(String str, String str2) {
        String secret;
        ApiConstants apiConstants = AccountUtil.getApiConstants(MyApplication.getContext());
        String time = String.valueOf(TimeUtils.currentTime());
        String token = AccountUtil.getUserStatus(MyApplication.getContext()).accessToken;
        if (url.equals(apiConstants.rawValueSignedUrl)) {
            String userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
            secret = PayPasswordEncoder.encode(
                    PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time + str2 + str) + userId + token);
        } else if (url.equals(apiConstants.hashedValueSignedUrl)) {
            String userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
            secret = PayPasswordEncoder.encode(
                    PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time + str2
                            + PayPasswordEncoder.encode(str)) + userId + token);
        } else if (url.equals(apiConstants.userFirstSignedUrl)) {
            String userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
            secret = PayPasswordEncoder.encode(
                    userId + token + PayPasswordEncoder.encode(
                            "API_KEY_PLACEHOLDER" + time + PayPasswordEncoder.encode(str)));
        } else {
            AppLogger.trace();
            String userId = AccountUtil.getUser(MyApplication.getContext()).getUserId();
            secret = PayPasswordEncoder.encode("API_KEY_PLACEHOLDER" + time + userId + token);
        }
        addParam("time", time);
        addParam("secret", secret);
        return this;
    }

    public abstract RequestBuilder url(String url);

    public abstract RequestBuilder setTag(Object tag);

    /**
     * GetRequest and HistoryRequest URL-encode values here, while PostRequest stores them raw.
     */
    public abstract RequestBuilder addParam(String k, String v);

    public abstract CallExecutor build();

    /**
     * Inner class that sends the outer builder's request, so build must have set request
     * beforehand.
     */
    public class CallExecutor {

        public void execute(Callback callback) {
            // enqueue runs the call asynchronously; request is read from the outer builder at this
            // moment, so a later build on the same builder changes what an earlier executor sends.
            HttpClientHolder.getInstance().getClient().newCall(request).enqueue(callback);
        }

        public Call buildCall(Callback callback, long timeout) {
            // Delegates to HttpCalls with the shared client and the given timeout, and returns the
            // Call.
            return HttpCalls.buildCall(HttpClientHolder.getInstance().getClient(), request,
                    callback, timeout);
        }

    }

}
