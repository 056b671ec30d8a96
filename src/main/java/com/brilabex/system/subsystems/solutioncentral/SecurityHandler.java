/*
 * Reads certificates and private keys by alias from a password-protected PKCS12 keystore file,
 * which is loaded on first use and cached in one shared field. Each alias-based getter goes
 * through getKeyStoreInstance, confirms the alias with keyStoreHasAlias, and throws a plain
 * Exception when it is absent. replaceKeyPairEntryInKeyStore renames an entry in the cached store
 * and writes the whole store back to the same path. resetKeyStoreInstance clears the cache so that
 * the next call reloads the file. One password unlocks both the store and its key entries.
 */
package com.brilabex.system.subsystems.solutioncentral;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.io.SafeFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;

public class SecurityHandler {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * MIME encoding wraps the Base64 output every 64 characters using the platform line separator,
     * which is the line length PEM text uses.
     */
    private static Base64.Encoder ENCODER = Base64.getMimeEncoder(64, LINE_SEPARATOR.getBytes());
    public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    public static final String END_CERT = "-----END CERTIFICATE-----";
    private String keyStorePath;
    private String keyStorePassword;
    private KeyStore _keyStore;

    public SecurityHandler(String keyStorePath, String keyStorePassword){
        this.keyStorePath=keyStorePath;
        this.keyStorePassword=keyStorePassword;
    }

    /**
     * Checking the alias first makes a missing alias raise an Exception with a message, rather
     * than giving back the null that getCertificate returns.
     */
    X509Certificate getX509CertificateFromKeyStore(String alias) throws Exception {
        KeyStore keyStore=getKeyStoreInstance();
        X509Certificate x509Certificate = null;
        if(keyStoreHasAlias(alias)){
            x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
        } else {
            throw new Exception("Certificate associated to alias ["+alias+"] not found in KeyStore");
        }
        return x509Certificate;
    }

    PrivateKey getPrivateKeyFromKeyStore(String alias) throws Exception {
        KeyStore keyStore=getKeyStoreInstance();
        PrivateKey privateKey= null;
        if(keyStoreHasAlias(alias)){
            // The key is recovered with the keystore password, so a key entry protected by a
            // different password cannot be read here.
            privateKey = (PrivateKey) keyStore.getKey(alias, keyStorePassword.toCharArray());
        }
        else {
            throw new Exception("Private key associated to alias ["+alias+"] not found in KeyStore");
        }
        return privateKey;
    }


    String getCertificateId(String alias) throws Exception{
        KeyStore keyStore=getKeyStoreInstance();
        X509Certificate x509Certificate = null;
        if(keyStoreHasAlias(alias)){
            x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
            // The id is the lowercase hex SHA-1 of the DER-encoded certificate: 20 digest bytes
            // give a 40-character string.
            return Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(x509Certificate.getEncoded()));
        }  else {
            throw new Exception("Certificate associated to alias ["+alias+"] not found in KeyStore");
        }
    }

    String getStringifiedX509CertificateFromKeyStore(String alias) throws Exception {
        X509Certificate x509Certificate = getX509CertificateFromKeyStore(alias);
        return getX509StringifiedCertificate(x509Certificate);
    }

    void replaceKeyPairEntryInKeyStore(String oldAlias, String newAlias) throws Exception {
        // Equal aliases are refused because the old entry is deleted after the copy, which would
        // remove the only copy.
        if (StringUtilities.areEquivalent(oldAlias, newAlias)){
            throw new Exception("Both new and old alias cannot be same");
        }
        KeyStore keyStore = getKeyStoreInstance();

        //Copy the old entry under the new alias
        KeyStore.ProtectionParameter keyPassword = new KeyStore.PasswordProtection(keyStorePassword.toCharArray());
        // The entry is copied before the old alias is deleted, so the in-memory store always holds
        // it under at least one alias.
        KeyStore.Entry entry = keyStore.getEntry(oldAlias, keyPassword);
        keyStore.setEntry(newAlias, entry, keyPassword);

        //Delete the old alias entry
        keyStore.deleteEntry(oldAlias);

        //Flush keyStore to system
        try (OutputStream  writeStream = new FileOutputStream(new SafeFile(keyStorePath).toString())){
            // The change lives in the cached instance, and this call overwrites the file at
            // keyStorePath with the whole store. If the write fails, memory and disk disagree
            // until resetKeyStoreInstance is called.
            keyStore.store(writeStream, keyStorePassword.toCharArray());
        } catch (Exception exp){
            throw exp;
        }
    }

    boolean isCertificateExpired(String alias) throws Exception {
        X509Certificate x509Certificate =  getX509CertificateFromKeyStore(alias);
        // Only a notAfter strictly before now counts as expired; a certificate whose notAfter
        // equals the current millisecond is still reported as valid.
        return x509Certificate.getNotAfter().before(new Date());
    }

    DateTime getCertificateExpiryDate(String alias) throws Exception {
        X509Certificate x509Certificate =  getX509CertificateFromKeyStore(alias);
        // The Joda DateTime is built from epoch milliseconds, so it takes the default time zone.
        return new DateTime(x509Certificate.getNotAfter().getTime());
    }

    /**
     * Scans every alias linearly and compares each with StringUtilities.areEquivalent, instead of
     * using KeyStore.containsAlias.
     */
    boolean keyStoreHasAlias(String entryAlias) throws Exception{
        KeyStore keyStore = getKeyStoreInstance();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias=aliases.nextElement();
            if(StringUtilities.areEquivalent(alias, entryAlias)){
                return true;
            }
        }
        return false;
    }

    //Lazily loaded, cached keystore instance
    synchronized KeyStore getKeyStoreInstance() throws Exception{
        // The method is synchronized, so concurrent first calls load the file only once. Any later
        // change to keyStorePath or to the file is not seen until the cache is reset.
        if( _keyStore== null){
            try (InputStream p12Stream = new FileInputStream(new SafeFile(keyStorePath).toString())){
                _keyStore=KeyStore.getInstance("PKCS12");
                _keyStore.load(p12Stream, keyStorePassword.toCharArray());
            } catch (FileNotFoundException fne) {
                // A missing file is reported with a fixed message that drops the path. Other load
                // failures, such as a wrong password, propagate unchanged.
                throw new FileNotFoundException("Invalid KeyStorePath");
            }
            catch(Exception exp){
                throw exp;
            }
        }
        return _keyStore;
    }

    /**
     * Any in-memory change that was not stored is discarded, and the next access reads the file
     * again.
     */
    void resetKeyStoreInstance(){
        _keyStore=null;
    }

    private String getX509StringifiedCertificate(X509Certificate x509Certificate) throws Exception {

        byte[] rawCrtText = x509Certificate.getEncoded();
        String encodedCertText = new String(ENCODER.encode(rawCrtText));
        // Header, Base64 body and footer are joined by the platform separator, with no separator
        // after the footer.
        return BEGIN_CERT + LINE_SEPARATOR + encodedCertText + LINE_SEPARATOR + END_CERT;
    }
}
