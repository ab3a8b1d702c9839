/*
 * Stand-in for com.albroco:bare-bones-digest, which no registry here serves: HTTP Digest
 * authentication (RFC 2617, MD5, qop=auth) with only the members RequestHttpURLConnection calls.
 */
package com.albroco.barebonesdigest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the first Digest challenge in a connection's WWW-Authenticate headers into a map keyed by
 * lowercased parameter name, takes credentials through chained setters, and builds an
 * Authorization value from them. getAuthorizationForRequest reads the challenge and credentials
 * directly, so canRespond should be true before it is called. Each qop=auth response increments
 * this instance's nonce count and draws a fresh random cnonce, so reusing one instance gives nc
 * values 00000001, 00000002, and so on.
 */
public class DigestAuthentication {
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    private final Map<String, String> challenge;
    private String username;
    private String password;
    private int nonceCount = 0;

    private DigestAuthentication(Map<String, String> challenge) {
        this.challenge = challenge;
    }

    /** Reads the first Digest challenge of the response's WWW-Authenticate headers. */
    public static DigestAuthentication fromResponse(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (!"WWW-Authenticate".equalsIgnoreCase(field.getKey())) continue;
            for (String header : field.getValue()) {
                if (header.regionMatches(true, 0, "Digest ", 0, 7)) {
                    Map<String, String> params = new HashMap<>();
                    Matcher m = PARAM.matcher(header.substring(7));
                    while (m.find()) {
                        params.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
                    }
                    return new DigestAuthentication(params);
                }
            }
        }
        return new DigestAuthentication(null);
    }

    public DigestAuthentication username(String username) {
        this.username = username;
        return this;
    }

    public DigestAuthentication password(String password) {
        this.password = password;
        return this;
    }

    /** True for a Digest challenge with realm and nonce, MD5 or no algorithm, and credentials. */
    public boolean canRespond() {
        if (challenge == null || username == null || password == null) return false;
        String algorithm = challenge.get("algorithm");
        return challenge.containsKey("realm") && challenge.containsKey("nonce")
                && (algorithm == null || algorithm.equalsIgnoreCase("MD5"));
    }

    public String getAuthorizationForRequest(String method, String uri) {
        String realm = challenge.get("realm");
        String nonce = challenge.get("nonce");
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        StringBuilder header = new StringBuilder("Digest username=\"").append(username)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        String qop = challenge.get("qop");
        if (qop != null && qop.matches("(?i)(.*,\\s*)?auth(\\s*,.*)?")) {
            String nc = String.format("%08x", ++nonceCount);
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String cnonce = hex(random);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2));
        } else {
            header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2));
        }
        header.append('"');
        if (challenge.containsKey("opaque")) {
            header.append(", opaque=\"").append(challenge.get("opaque")).append('"');
        }
        return header.append(", algorithm=MD5").toString();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
