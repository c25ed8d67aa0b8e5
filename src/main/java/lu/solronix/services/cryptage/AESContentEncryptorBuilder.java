/*
 * Builds a Bouncy Castle OutputEncryptor that CMS enveloped-data generation uses to encrypt
 * content with the bundled AES cipher. The setters only store values, and build() reads them, so
 * configuration must come before build(). Each build() call creates a new CMSOutputEncryptor,
 * which generates a fresh AES key and algorithm parameters and initialises the cipher in encrypt
 * mode. The CMS generator then reads getAlgorithmIdentifier() for the message header and getKey()
 * to wrap the content key for each recipient. It also calls getOutputStream() to encrypt the
 * content through that same initialised cipher.
 */
package lu.solronix.services.cryptage;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import lu.solronix.services.cryptage.aes.AESCipher;
import lu.solronix.services.cryptage.aes.AESCipherOutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OutputEncryptor;

public class AESContentEncryptorBuilder {

  private final String encryptionOID;
  private final int keySize;
  /**
   * Optional; when left null, the encryptor constructor substitutes a new SecureRandom.
   */
  private SecureRandom random;

  /**
   * A key size of -1 makes the key generator use its default AES key size.
   */
  public AESContentEncryptorBuilder(String encryptionOID) {
    this(encryptionOID, -1);
  }

  public AESContentEncryptorBuilder(String encryptionOID, int keySize) {
    this.encryptionOID = encryptionOID;
    this.keySize = keySize;
  }

  // The provider is ignored: the bundled AES cipher is always used.
  public AESContentEncryptorBuilder setProvider(Provider provider) {
    return this;
  }

  // The provider is ignored: the bundled AES cipher is always used.
  public AESContentEncryptorBuilder setProvider(String providerName) {
    return this;
  }

  public AESContentEncryptorBuilder setSecureRandom(SecureRandom random) {
    this.random = random;

    return this;
  }

  /**
   * Throws CMSException if the key generator, cipher, parameters or cipher initialisation cannot
   * be created.
   */
  public OutputEncryptor build() throws CMSException {
    return new CMSOutputEncryptor(this.encryptionOID, this.keySize, this.random);
  }

  private class CMSOutputEncryptor implements OutputEncryptor {

    private SecretKey encKey;
    private AlgorithmIdentifier algorithmIdentifier;
    private AESCipher cipher;

    /**
     * The parameters must be generated and passed to init before the identifier is built, so the
     * IV the cipher encrypts with is the one written into the AlgorithmIdentifier that recipients
     * read.
     */
    CMSOutputEncryptor(String encryptionOID, int keySize, SecureRandom random) throws CMSException {

      KeyGenerator keyGen;
      try {
        keyGen = KeyGenerator.getInstance("AES");
      } catch (NoSuchAlgorithmException e) {
        throw new CMSException("unable to create KeyGenerator: " + e.getMessage(), e);
      }

      if (random == null) {
        random = new SecureRandom();
      }

      // Any negative size falls back to the generator default; PKCS7Helper.encrypt passes 256,
      // which takes the explicit branch.
      if (keySize < 0) {
        keyGen.init(random);
      } else {
        keyGen.init(keySize, random);
      }

      try {
        cipher = AESCipher.getInstance(encryptionOID);
      } catch (Exception e) {
        throw new CMSException("unable to create cipher: " + e.getMessage(), e);
      }

      this.encKey = keyGen.generateKey();

      AlgorithmParameters params = null;
      try {
        params = AlgorithmParameterGenerator.getInstance("AES").generateParameters();
      } catch (NoSuchAlgorithmException e) {
        throw new CMSException("exception creating algorithm parameters: " + e, e);
      }

      try {
        cipher.init(Cipher.ENCRYPT_MODE, encKey, params, random);
      } catch (GeneralSecurityException e) {
        throw new CMSException("unable to initialize cipher: " + e.getMessage(), e);
      }

      // If no parameters were generated, it falls back to the ones the cipher chose during init.
      if (params == null) {
        params = cipher.getParameters();
      }

      this.algorithmIdentifier = getAlgorithmIdentifier(encryptionOID, params);
    }

    /**
     * The parameters are encoded as ASN.1 bytes and re-parsed into an ASN1Primitive so they can be
     * embedded in the identifier; when there are no parameters, DER NULL is used instead.
     */
    private AlgorithmIdentifier getAlgorithmIdentifier(String encryptionOID, AlgorithmParameters params) throws CMSException {
      ASN1Encodable asn1Params;

      if (params != null) {
        try {
          asn1Params = ASN1Primitive.fromByteArray(params.getEncoded("ASN.1"));
        } catch (IOException e) {
          throw new CMSException("cannot encode parameters: " + e.getMessage(), e);
        }
      } else {
        asn1Params = DERNull.INSTANCE;
      }

      return new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionOID), asn1Params);
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
      return this.algorithmIdentifier;
    }

    /**
     * Every stream from this encryptor shares the single cipher set up in the constructor.
     */
    public OutputStream getOutputStream(OutputStream dOut) {
      return new AESCipherOutputStream(dOut, this.cipher);
    }

    /**
     * Exposes the raw content key, which the CMS generator encrypts once per recipient
     * certificate.
     */
    public GenericKey getKey() {
      return new GenericKey(encKey);
    }
  }
}
