/*
 * Decrypts CMS enveloped content for a key-transport recipient. The provider unwraps the content
 * key with the RSA private key, and the stock recipient code stops there. The AES-CBC decryption
 * of the content itself is handed to AESCipher, with the IV taken from the content algorithm's
 * parameters. The operator it returns decrypts lazily, as its stream is read.
 */
package lu.solronix.services.cryptage;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;

import javax.crypto.Cipher;

import lu.solronix.services.cryptage.aes.AESCipher;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.operator.InputDecryptor;

// The content-encryption key is unwrapped through the provider; the content is decrypted with the bundled AES cipher.
public class AESKeyTransEnvelopedRecipient extends JceKeyTransRecipient {

  public AESKeyTransEnvelopedRecipient(PrivateKey recipientKey) {
    super(recipientKey);
  }

  public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncryptionAlgorithm, final AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey) throws CMSException {
    // Inherited unwrapping: the encrypted content key is decrypted with the recipient's private
    // key under the key-encryption algorithm.
    Key secretKey = extractSecretKey(keyEncryptionAlgorithm, contentEncryptionAlgorithm, encryptedContentEncryptionKey);

    final AESCipher cipher;
    try {
      cipher = AESCipher.getInstance(contentEncryptionAlgorithm.getAlgorithm().getId());
      AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
      // For AES-CBC the algorithm parameters are the IV encoded as an ASN.1 octet string, so the
      // "AES" parameters are initialised from those DER bytes and AESCipher then reads the IV back
      // out of them.
      params.init(contentEncryptionAlgorithm.getParameters().toASN1Primitive().getEncoded());
      cipher.init(Cipher.DECRYPT_MODE, secretKey, params, null);
    } catch (GeneralSecurityException e) {
      throw new CMSException("unable to create cipher: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new CMSException("cannot decode parameters: " + e.getMessage(), e);
    }

    // Each call builds a fresh cipher, so one operator's stream never shares CBC state with
    // another. Padding is checked only when the wrapped stream reaches its end.
    return new RecipientOperator(new InputDecryptor() {
      public AlgorithmIdentifier getAlgorithmIdentifier() {
        return contentEncryptionAlgorithm;
      }

      public InputStream getInputStream(InputStream dataIn) {
        return new CipherInputStream(dataIn, cipher);
      }
    });
  }
}
