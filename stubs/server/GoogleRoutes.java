/*
 * Stand-in for Google's token info endpoint (oauth2.googleapis.com/tokeninfo): it checks a Google
 * ID token as the Google sign-in stand-in makes it (format in
 * com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption) and answers its claims
 * as strings, or Google's 400 {"error":"invalid_token"} when the token is malformed or its
 * checksum is wrong.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import server.StandInServer.Reply;
import server.StandInServer.Request;

public class GoogleRoutes {
    static void register(StandInServer server) {
        server.route("oauth2.googleapis.com", "/tokeninfo", GoogleRoutes::tokenInfo);
    }

    private static Reply tokenInfo(Request request) throws Exception {
        String[] parts = String.valueOf(request.query.get("id_token")).split("\\.", -1);
        if (parts.length != 3) {
            return invalidToken();
        }
        // Google's real tokeninfo checks an RS256 signature against Google's public keys; this
        // stub accepts any token whose third part is the SHA-256 digest of its first two parts.
        byte[] checksum = MessageDigest.getInstance("SHA-256")
                .digest((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        JSONObject header;
        JSONObject payload;
        try {
            if (!MessageDigest.isEqual(checksum, Base64.getUrlDecoder().decode(parts[2]))) {
                return invalidToken();
            }
            header = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            payload = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return invalidToken();
        }
        // Unlike Google, which refuses expired tokens, this stub never checks the exp claim.
        if (header == null || payload == null || payload.getString("sub") == null) {
            return invalidToken();
        }
        JSONObject reply = new JSONObject();
        for (Map.Entry<String, Object> claim : payload.entrySet()) {
            reply.put(claim.getKey(), String.valueOf(claim.getValue()));
        }
        reply.put("alg", header.getString("alg"));
        reply.put("typ", header.getString("typ"));
        return Reply.ok(reply);
    }

    private static Reply invalidToken() {
        JSONObject body = new JSONObject();
        body.put("error", "invalid_token");
        body.put("error_description", "Invalid Value");
        return new Reply(400, body.toJSONString());
    }
}
