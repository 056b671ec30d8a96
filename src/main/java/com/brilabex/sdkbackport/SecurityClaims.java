/*
 * Holds authentication claims as name-value pairs and builds them from a Basic authorization
 * header, an app key, a user ID and password, or HTTP headers. Each factory starts from an empty
 * map and adds either userid and password or appKey.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.utils.Base64Decoder;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SecurityClaims {
    private static Charset UTF8 = Charset.forName("UTF-8");
    
    private HashMap<String, String> claims;

    public SecurityClaims() {
        claims = new HashMap<String, String>();
    }
    /**
     * A non-null map is kept as given rather than copied, so later changes on either side are
     * shared; null yields an empty map.
     */
    public SecurityClaims(HashMap<String, String> claims) {
        if(claims != null){
    	this.claims = claims;
        }else{
    	this.claims = new HashMap<String, String>();
        }
    }
    
    public static SecurityClaims fromBasicAuth(String header) {
        SecurityClaims claims = new SecurityClaims();
        // Drops the first six characters without checking that they spell "Basic ", then trims the
        // remainder before decoding.
        String encodedCredentials = header.substring("Basic ".length()).trim();

        Base64Decoder decoder = new Base64Decoder(encodedCredentials);
        byte[] decodedBytes;
        try {
            decodedBytes = decoder.processBytes();
        } catch (Exception e) {
            throw new RuntimeException("Failed to decode credentials: " + e.getMessage(), e);
        }
        String uid = "", pwd = "";

        String decodedCredentials = new String(decodedBytes, UTF8);
        // Split only at the first colon so the password may contain colons
        String[] authTokens = decodedCredentials.split(":", 2);
        // For "user:pa:ss", uid is "user" and pwd is "pa:ss"; with no colon, the whole text is the
        // user ID and the password stays empty.
        if (authTokens.length == 2) {
            uid = authTokens[0];
            pwd = authTokens[1];
        } else if (authTokens.length == 1) {
            uid = authTokens[0];
        }

        // Both claims are always added, even when empty.
        claims.addClaim("userid", uid);
        claims.addClaim("password", pwd);
        
        return claims;
    }
    
    public HashMap<String, String> getClaims(){
        return claims;
    }

    public static SecurityClaims fromAppKey(String appkey) {
        SecurityClaims claims = new SecurityClaims();
        claims.addClaim("appKey", appkey);
        
        return claims;
    }

    public static SecurityClaims fromCredentials(String uid, String pwd) {
        SecurityClaims claims = new SecurityClaims();
        claims.addClaim("userid", uid);
        claims.addClaim("password", pwd);
        
        return claims;
    }

    public static SecurityClaims fromHttpHeaders(Map<String, List<String>> headers) {
        SecurityClaims claims = new SecurityClaims();
        // A user ID and password pair wins over an app key when both are present. Only the first
        // value of each header is used, and with neither present the claims stay empty.
        if (headers.containsKey("userid") && headers.containsKey("password")) {
            List<String> uidValues = headers.get("userid");
            List<String> pwdValues = headers.get("password");
            
            String uid = uidValues.get(0);
            String pwd = pwdValues.get(0);
            
            claims.addClaim("userid", uid);
            claims.addClaim("password", pwd);            
        } else if (headers.containsKey("appKey")) {
            List<String> values = headers.get("appKey");
            String appkey = values.get(0);
            
            claims.addClaim("appKey", appkey);
        }
        
        return claims;
    }

    public boolean hasClaims() {
        return this.claims.size() > 0;
    }

    public int count() {
        return this.claims.size();
    }

    /**
     * Putting an existing name replaces its value.
     */
    public void addClaim(String name, String value) {
        this.claims.put(name, value);
    }

    @Override
    public String toString() {
        return "SecurityClaims [claims=" + claims + "]";
    }
    
    
}
