/*
 * Holds authentication claims as a string map, usually either an appKey or a userid and password
 * pair. Static factories fill the map from a Basic authorization header, an app key, explicit
 * credentials or HTTP header lists, and WebsocketInitializer reads it back through getClaims to
 * set handshake headers. Equality and hashing follow the map contents, and toString masks the
 * password value.
 */
package com.brilabex.communications.common;

import com.brilabex.common.utils.Base64Decoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SecurityClaims
{

    /**
     * getClaims returns this map itself and the map constructor stores the caller's map as is, so
     * changes made on either side are seen by both.
     */
    private HashMap<String, String> _claims = new HashMap<String, String>();

    public SecurityClaims()
    {
    }

    public SecurityClaims(HashMap<String, String> claims)
    {
        // A null map keeps the empty default, so _claims is never null.
        if (claims != null)
            _claims = claims;
    }

    public static SecurityClaims fromBasicAuth(String header)
    {
        SecurityClaims claims = new SecurityClaims();

        String uid = "";
        String pwd = "";
        String decodedCredentials;
        // Drops the first six characters without checking that they are "Basic ", so a header
        // shorter than that throws StringIndexOutOfBoundsException.
        String encodedCredentials = header.substring("Basic ".length()).trim();
        byte[] decodedBytes = new byte[0];

        Base64Decoder decoder = new Base64Decoder(encodedCredentials);
        try
        {
            decodedBytes = decoder.processBytes();
        } catch (Exception e)
        {
            // Undecodable credentials leave the user id and password empty
        }

        // Get the user id and password
        decodedCredentials = new String(decodedBytes);
        // Bytes are turned into text with the platform default charset and split at the first
        // colon only, so "user:pa:ss" gives userid user and password pa:ss. With no colon the
        // whole text becomes the user id and the password stays empty; an empty decode gives two
        // empty claims.
        String[] authTokens = decodedCredentials.split(":", 2);
        if (authTokens.length == 2)
        {
            uid = authTokens[0];
            pwd = authTokens[1];
        }
        else if (authTokens.length == 1)
        {
            uid = authTokens[0];
        }

        claims.addClaim("userid", uid);
        claims.addClaim("password", pwd);

        return claims;
    }

    public HashMap<String, String> getClaims()
    {
        return _claims;
    }

    public static SecurityClaims fromAppKey(String appkey)
    {
        SecurityClaims claims = new SecurityClaims();
        claims.addClaim("appKey", appkey);
        return claims;
    }

    public static SecurityClaims fromCredentials(String uid, String pwd)
    {
        SecurityClaims claims = new SecurityClaims();
        claims.addClaim("userid", uid);
        claims.addClaim("password", pwd);
        return claims;
    }

    public static SecurityClaims fromHttpHeaders(Map<String, List<String>> headers)
    {
        SecurityClaims claims = new SecurityClaims();
        // A userid and password pair takes precedence over appKey, the reverse of
        // WebsocketInitializer's order; only the first value of each header list is used, and an
        // empty list throws IndexOutOfBoundsException.
        if (headers.containsKey("userid") && headers.containsKey("password"))
        {
            List<String> uidValues = headers.get("userid");
            List<String> pwdValues = headers.get("password");
            String uid = uidValues.get(0);
            String pwd = pwdValues.get(0);
            claims.addClaim("userid", uid);
            claims.addClaim("password", pwd);
        }
        else if (headers.containsKey("appKey"))
        {
            List<String> values = headers.get("appKey");
            String appkey = values.get(0);
            claims.addClaim("appKey", appkey);
        }
        return claims;
    }

    public boolean hasClaims()
    {
        return _claims.size() > 0;
    }

    public int count()
    {
        return _claims.size();
    }

    public void addClaim(String name, String value)
    {
        // Replaces any earlier value stored under the same name.
        _claims.put(name, value);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof SecurityClaims && _claims.equals(((SecurityClaims)other)._claims);
    }

    @Override
    public int hashCode()
    {
        return _claims.hashCode();
    }

    @Override
    public String toString()
    {
        ObjectToString buf = new ObjectToString(getClass().getSimpleName());
        for (Map.Entry<String, String> claimEntry : _claims.entrySet())
        {
            String claim = claimEntry.getKey();
            // The password claim is masked by name; the other values are printed as is, in HashMap
            // iteration order.
            String value = "password".equals(claim) ? "********" : claimEntry.getValue();
            buf.append(claim, value);
        }
        return buf.toString();
    }
}
