/*
 * Stand-in for the framework maker's token service (com.symbol.tool.getetv), which no registry
 * serves and which is not rebuilt here: it computes a token from the key it is given, the SHA-256
 * digest of the key in Base64, so that the register XML carries a value that follows the key.
 */
package com.symbol.tool.getetv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class SymbolSecurityManager {

    public String getETV(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
