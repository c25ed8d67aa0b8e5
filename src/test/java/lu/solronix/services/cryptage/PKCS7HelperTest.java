/*
 * Tests the helper against stock Bouncy Castle CMS classes in both directions. Envelopes it builds
 * must open with the standard recipient, and standard envelopes must open with its decrypt. The
 * tests also check signing with attached content, unsigning and naming the signer, and the PEM
 * layout. Three parties, each with its own RSA key and self-signed certificate, are shared by
 * every test as static state.
 */
package lu.solronix.services.cryptage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class PKCS7HelperTest {

  private static final byte[] DATA = "some content to protect".getBytes();

  /**
   * Distinct serials matter because key-transport recipients are looked up by issuer and serial.
   * Every subject is also its own issuer, so the serial and name together tell the parties apart.
   */
  private static final Party ALICE = new Party("Alice", 11);
  private static final Party BOB = new Party("Bob", 22);
  private static final Party CAROL = new Party("Carol", 33);

  // A test party: an RSA key pair and a self-signed certificate with its own serial number.
  static class Party {
    final PrivateKey key;
    final X509Certificate certificate;

    Party(String name, long serial) {
      try {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        Date now = new Date();
        // Valid from one minute before now (60000 ms) to one day after (86400000 ms), so clock
        // skew or a long test run does not push the certificate out of its validity period.
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(serial),
            new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L), subject, pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
        this.key = pair.getPrivate();
        this.certificate = new JcaX509CertificateConverter().getCertificate(holder);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @Test
  public void encryptedEnvelopeOpensWithStockRecipientForEachRecipient() throws Exception {
    // Two recipients: each must find its own recipient info by certificate and open the content
    // with the stock JCE recipient.
    byte[] envelope = PKCS7Helper.encrypt(DATA, PKCS7Helper.ENCRYPTION_ALGO_AES256_CBC, Arrays.asList(ALICE.certificate, BOB.certificate));

    CMSEnvelopedData ced = new CMSEnvelopedData(envelope);
    assertEquals(CMSEnvelopedGenerator.AES256_CBC, ced.getEncryptionAlgOID());
    for (Party party : new Party[] { ALICE, BOB }) {
      RecipientInformation recipient = ced.getRecipientInfos().get(new JceKeyTransRecipientId(party.certificate));
      assertArrayEquals(DATA, recipient.getContent(new JceKeyTransEnvelopedRecipient(party.key)));
    }
  }

  @Test(expected = CMSException.class)
  public void encryptRejectsNonAESAlgorithm() throws Exception {
    // Triple-DES is asked for here, and the helper is expected to refuse it with a CMSException
    // rather than encrypt.
    PKCS7Helper.encrypt(DATA, CMSEnvelopedGenerator.DES_EDE3_CBC, Arrays.asList(ALICE.certificate));
  }

  @Test
  public void decryptOpensEnvelopeForEachRecipientAndListsThem() throws Exception {
    byte[] envelope = PKCS7Helper.encrypt(DATA, PKCS7Helper.ENCRYPTION_ALGO_AES256_CBC, Arrays.asList(ALICE.certificate, BOB.certificate));

    assertArrayEquals(DATA, PKCS7Helper.decrypt(envelope, ALICE.certificate, ALICE.key));
    assertArrayEquals(DATA, PKCS7Helper.decrypt(envelope, BOB.certificate, BOB.key));
    // Carol holds a valid key but is not among the envelope's recipients; decrypt is expected to
    // return null for her, not throw.
    assertNull(PKCS7Helper.decrypt(envelope, CAROL.certificate, CAROL.key));

    HashSet serials = new HashSet();
    for (Iterator it = PKCS7Helper.getRecipientCertificatesFromCryptedEnvelope(envelope).iterator(); it.hasNext();) {
      // The listed entries are recipient infos, not certificates; their key-transport ids carry
      // the serials, so the set must be exactly {11, 22}.
      serials.add(((KeyTransRecipientId) ((RecipientInformation) it.next()).getRID()).getSerialNumber());
    }
    assertEquals(new HashSet(Arrays.asList(ALICE.certificate.getSerialNumber(), BOB.certificate.getSerialNumber())), serials);
  }

  @Test
  public void decryptOpensStockEnvelope() throws Exception {
    CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
    gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(ALICE.certificate));
    // The envelope here comes from the stock generator with AES-256-CBC, so decrypt must handle
    // parameters it did not produce itself.
    byte[] envelope = gen.generate(new CMSProcessableByteArray(DATA),
        new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(CMSEnvelopedGenerator.AES256_CBC)).build()).getEncoded();

    assertArrayEquals(DATA, PKCS7Helper.decrypt(envelope, ALICE.certificate, ALICE.key));
  }

  @Test
  public void signedContentUnsignsAndNamesItsSigner() throws Exception {
    byte[] signature = PKCS7Helper.signWithAttachedContent(DATA, PKCS7Helper.DIGEST_ALGO_SHA1, ALICE.certificate, ALICE.key);

    // The content is attached, so unsigning returns the original bytes and the embedded signer
    // certificate is Alice's.
    assertArrayEquals(DATA, PKCS7Helper.unsign(signature));
    X509CertificateHolder signer = PKCS7Helper.getSenderCertificateFromSignedEnvelope(signature);
    assertEquals(ALICE.certificate.getSerialNumber(), signer.getSerialNumber());
    assertEquals(new X500Name("CN=Alice"), signer.getSubject());

    // the digest asked for is the one signed with
    byte[] sha256 = PKCS7Helper.signWithAttachedContent(DATA, CMSSignedGenerator.DIGEST_SHA256, ALICE.certificate, ALICE.key);
    // There is only one signer, so the first SignerInfo is the one whose digest OID is checked.
    SignerInformation sha256Signer = (SignerInformation) new CMSSignedData(sha256).getSignerInfos().getSigners().iterator().next();
    assertEquals(CMSSignedGenerator.DIGEST_SHA256, sha256Signer.getDigestAlgOID());
    assertArrayEquals(DATA, PKCS7Helper.unsign(sha256));
  }

  @Test(expected = CMSException.class)
  public void unsignRejectsSignatureThatDoesNotVerify() throws Exception {
    // Bob's certificate is embedded but Alice's key signs, so the signature fails against that
    // certificate and unsign must throw.
    PKCS7Helper.unsign(PKCS7Helper.signWithAttachedContent(DATA, PKCS7Helper.DIGEST_ALGO_SHA1, BOB.certificate, ALICE.key));
  }

  @Test
  public void pemRoundTripKeepsSignature() throws Exception {
    byte[] signature = PKCS7Helper.signWithAttachedContent(DATA, PKCS7Helper.DIGEST_ALGO_SHA1, ALICE.certificate, ALICE.key);
    String pem = new String(PKCS7Helper.convertDERtoPEM(signature));

    assertTrue(pem.startsWith(PKCS7Helper.PEM_PKCS7_BEGIN_TAG));
    assertTrue(pem.endsWith(PKCS7Helper.PEM_PKCS7_END_TAG));
    // The text between the tags is split on newlines; split drops trailing empty strings, so a
    // newline at the end of the body adds no empty line.
    String[] body = pem.substring(PKCS7Helper.PEM_PKCS7_BEGIN_TAG.length(), pem.length() - PKCS7Helper.PEM_PKCS7_END_TAG.length()).split("\n");
    assertTrue(body.length > 1);
    for (int i = 0; i < body.length - 1; i++) {
      // Base64 lines are 64 characters, 48 DER bytes each. A 100-byte DER gives 136 characters, in
      // lines of 64, 64 and 8, which meets both this check and the one below.
      assertEquals(64, body[i].length());
    }
    assertTrue(body[body.length - 1].length() <= 64);
    assertArrayEquals(DATA, PKCS7Helper.unsign(PKCS7Helper.convertPEMtoDER(pem.getBytes())));
  }
}
