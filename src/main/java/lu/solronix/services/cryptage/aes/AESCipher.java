/*
 * Runs AES in CBC mode with PKCS#7 padding on the block-cipher API of Bouncy Castle, while
 * offering a JCE-like init and getParameters. Instances come only from getInstance, which accepts
 * the three AES-CBC CMS OIDs. After init, the IV is kept so that getParameters can return it.
 */
package lu.solronix.services.cryptage.aes;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// The bundled AES cipher: AES in CBC mode with PKCS#7 padding, through Bouncy Castle's lightweight API, without JCE.
public class AESCipher extends PaddedBufferedBlockCipher {

  /**
   * The IV last used by init, either supplied or random; getParameters encodes it.
   */
  private byte[] iv;

  private AESCipher() {
    super(new CBCBlockCipher(new AESEngine()));
  }

  public static AESCipher getInstance(String encryptionOID) throws NoSuchAlgorithmException {
    // The OID only decides whether an instance is made. The key size actually used comes from the
    // key's encoded length, 16, 24 or 32 bytes.
    if (!CMSEnvelopedGenerator.AES128_CBC.equals(encryptionOID)
        && !CMSEnvelopedGenerator.AES192_CBC.equals(encryptionOID)
        && !CMSEnvelopedGenerator.AES256_CBC.equals(encryptionOID)) {
      throw new NoSuchAlgorithmException("not an AES CBC algorithm: " + encryptionOID);
    }
    return new AESCipher();
  }

  public void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws GeneralSecurityException {
    if (params != null) {
      this.iv = params.getParameterSpec(IvParameterSpec.class).getIV();
    } else {
      // With no parameters a fresh IV of one block, 16 bytes for AES, is drawn, so random must be
      // non-null on this path.
      this.iv = new byte[getBlockSize()];
      random.nextBytes(this.iv);
    }
    try {
      // Any mode other than ENCRYPT_MODE decrypts. Bouncy Castle raises IllegalArgumentException
      // for a key of the wrong length, such as 20 bytes, or an IV that is not 16 bytes. It is
      // rethrown as a checked exception so that callers handle it like JCE failures.
      init(opmode == Cipher.ENCRYPT_MODE, new ParametersWithIV(new KeyParameter(key.getEncoded()), this.iv));
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException("invalid AES key or IV: " + e.getMessage(), e);
    }
  }

  public AlgorithmParameters getParameters() {
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
      params.init(new IvParameterSpec(this.iv));
      return params;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("unable to encode the IV: " + e.getMessage(), e);
    }
  }
}
