package lu.solronix.services.cryptage.aes;

import java.io.OutputStream;

import org.bouncycastle.crypto.io.CipherOutputStream;

// Encrypts what is written to it with the bundled AES cipher; close() writes the last padded block and closes out.
public class AESCipherOutputStream extends CipherOutputStream {

  public AESCipherOutputStream(OutputStream out, AESCipher cipher) {
    super(out, cipher);
  }
}
