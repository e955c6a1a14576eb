/*
 * Decides whether a url is one of a fixed set of backend endpoints and, for those, builds a form
 * POST from already-encoded params. GetRequest and HistoryRequest call isAllowedRoute in build and
 * switch to buildPostRequest when it returns true.
 */
package app.net.request;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Routes that are sent as form POSTs. Only exact https URLs on the backend
 * host, without user info, query or fragment, match.
 */
public final class OwnedRoutes {

    /**
     * Entries are matched exactly against the raw, undecoded path, so "/user/get/" or a
     * percent-encoded variant does not match.
     */
    private static final Set<String> allowedRoutes = new HashSet<>(Arrays.asList(
            "/user/login", "/user/simpleRegister", "/friendGroup/list", "/addressBook/getAll",
            "/user/login/auto", "/user/jgPush/setRegId", "/newVersion", "/user/get",
            "/getCurrentTime", "/friends/page", "/room/list/his", "/tigase/getLastChatList",
            "/friends/newFriendListWeb", "/friends/attention/add", "/friends/add", "/friends/get",
            "/tigase/tig_msgs", "/nearby/user", "/nearby/nearbyUserWeb", "/friends/attention/list",
            "/friends/newFriend/list", "/user/logout", "/room/add", "/room/get", "/room/getRoom",
            "/room/member/get", "/room/member/list", "/room/member/getMemberListByPage",
            "/room/member/update", "/room/member/delete", "/tigase/tig_muc_msgs"
    ));

    public static Request buildPostRequest(String url, Map<String, String> params) {
        if (!isAllowedRoute(url)) {
            throw new IllegalArgumentException("Not an owned POST route");
        }
        FormBody.Builder body = new FormBody.Builder();
        // A null map yields an empty form body; addEncoded keeps values as given, so values
        // already encoded by the GET builders' addParam are not encoded twice.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.addEncoded(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(url).post(body.build()).build();
    }

    public static boolean isAllowedRoute(String url) {
        try {
            URI uri = new URI(url);
            // E.g. "/user/get" on the backend host with port 443 passes, while the same url with
            // "?a=1", with http, or with port 8443 fails; a null or unparseable url makes the URI
            // constructor throw, which returns false.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "www.service.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && allowedRoutes.contains(uri.getRawPath());
        } catch (Exception e) {
            return false;
        }
    }
}
