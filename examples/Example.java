/*
 * Walks the helper through a full round trip on one file, with the signer and the recipient being
 * the same keystore entry. The file is signed with its content attached and printed as PEM, then
 * turned back to DER so it can be unsigned and its signer named. It is then encrypted with
 * AES-256-CBC and decrypted again.
 */
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import lu.solronix.services.cryptage.PKCS7Helper;

// Usage: Example <keystore.p12> <password> <alias> <file>
public class Example {

  public static void main(String[] args) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[0])) {
      keyStore.load(in, args[1].toCharArray());
    }
    // The key entry is read with the same password that opened the keystore, so the example only
    // works for stores where both match.
    PrivateKey key = (PrivateKey) keyStore.getKey(args[2], args[1].toCharArray());
    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(args[2]);
    byte[] data = Files.readAllBytes(Paths.get(args[3]));

    byte[] pem = PKCS7Helper.convertDERtoPEM(PKCS7Helper.signWithAttachedContent(data, PKCS7Helper.DIGEST_ALGO_SHA1, certificate, key));
    System.out.println(new String(pem));
    byte[] signature = PKCS7Helper.convertPEMtoDER(pem);
    System.out.println("unsigned content: " + new String(PKCS7Helper.unsign(signature)));
    System.out.println("signer: " + PKCS7Helper.getSenderCertificateFromSignedEnvelope(signature).getSubject());

    // The only recipient is the signer's own certificate, so the same private key can open the
    // envelope and the recipient count printed is 1.
    byte[] envelope = PKCS7Helper.encrypt(data, PKCS7Helper.ENCRYPTION_ALGO_AES256_CBC, Collections.singletonList(certificate));
    System.out.println("recipients: " + PKCS7Helper.getRecipientCertificatesFromCryptedEnvelope(envelope).size());
    System.out.println("decrypted content: " + new String(PKCS7Helper.decrypt(envelope, certificate, key)));
  }
}
