/*
 * Static helpers for PKCS#7/CMS messages held as byte arrays: AES envelope encryption for a list
 * of certificates, decryption for one certificate and private key, RSA signing with attached
 * content, and verification with content extraction. Two more helpers convert between PEM and DER,
 * and two pull signer or recipient information out of a message. The static initializer registers
 * the Bouncy Castle provider once at class load. decrypt, signWithAttachedContent and unsign then
 * select that provider by the name SECURITY_PROVIDER. Encryption goes through
 * AESContentEncryptorBuilder rather than a provider-backed encryptor, so its cipher does not
 * depend on that registration.
 */
package lu.solronix.services.cryptage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class PKCS7Helper {

  public static final String ENCRYPTION_ALGO_AES256_CBC = CMSEnvelopedGenerator.AES256_CBC;
  public static final String DIGEST_ALGO_SHA1 = CMSSignedGenerator.DIGEST_SHA1;
  /**
   * The name under which BouncyCastleProvider registers itself, passed to every setProvider call
   * below.
   */
  public static final String SECURITY_PROVIDER = "BC";

  public static final String PEM_PKCS7_BEGIN_TAG = "-----BEGIN PKCS7-----\n";
  public static final String PEM_PKCS7_END_TAG = "\n-----END PKCS7-----";

  static {
    Security.addProvider(new BouncyCastleProvider());
  }
  
  
  /**
   * Only the first signer is used, and the signature is not verified here. The result is the first
   * certificate in the embedded store whose identifier matches that signer. With no signers or no
   * matching certificate, Iterator.next throws NoSuchElementException.
   */
  public static X509CertificateHolder getSenderCertificateFromSignedEnvelope(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, CertStoreException {

    CMSSignedData signature = new CMSSignedData(data);
    SignerInformation signer = (SignerInformation) signature.getSignerInfos().getSigners().iterator().next();
    Store cs = signature.getCertificates();
    Iterator iter = cs.getMatches(signer.getSID()).iterator();
    return (X509CertificateHolder) iter.next();
  }

  /**
   * Returns RecipientInformation objects, not certificates; each one carries the recipient
   * identifier from the envelope.
   */
  public static Collection getRecipientCertificatesFromCryptedEnvelope(byte[] data) throws CMSException {
    CMSEnvelopedData ced = new CMSEnvelopedData(data);
    return ced.getRecipientInfos().getRecipients();
  }

  /**
   * Each list entry must be an X509Certificate, otherwise the cast fails. One key-transport
   * recipient entry is added per certificate, and all of them wrap the same content key. The key
   * size is fixed at 256 bits, and encryptionAlgorithm is an OID string such as
   * ENCRYPTION_ALGO_AES256_CBC.
   */
  public static byte[] encrypt(byte[] data, String encryptionAlgorithm, List recipientCertificates) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, IOException, CertificateEncodingException {
    CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
    Iterator itCertificates = recipientCertificates.iterator();
    while (itCertificates.hasNext()) {
      gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) itCertificates.next()));
    }
    CMSEnvelopedData envData = gen.generate(
        new CMSProcessableByteArray(data),
        new AESContentEncryptorBuilder(encryptionAlgorithm, 256).build());
    return envData.getEncoded();
  }

  /**
   * Reads the first PEM object and casts it to ContentInfo, so the input must be a PKCS7 PEM block
   * such as convertDERtoPEM produces.
   */
  public static byte[] convertPEMtoDER(byte[] data) throws IOException {
    
    PEMReader pemReader = new PEMReader(new InputStreamReader(new ByteArrayInputStream(data)));
    ContentInfo result =  (ContentInfo)pemReader.readObject();
    return result.getEncoded("DER"); 
  }
  
  /**
   * Exceptions are printed and answered with null rather than thrown. For example, 100 input bytes
   * give 136 Base64 characters, written as lines of 64, 64 and 8. The tags supply the newlines
   * after the begin line and before the end line.
   */
  public static byte[] convertDERtoPEM(byte[] data)  {
    
    ByteArrayOutputStream out = null;
    try{
      out = new ByteArrayOutputStream();
      int compt=0;
      out.write(PEM_PKCS7_BEGIN_TAG.getBytes());
      byte[] encodedData = Base64.encode(data);
      // wrap the Base64 body into lines of 64 characters
      for(int i=0;i<encodedData.length;i++){
         if(compt==64){ out.write("\n".getBytes());compt=0; }
         compt++;
         out.write(encodedData[i]);                 
      }
      out.write(PEM_PKCS7_END_TAG.getBytes());  
      
      return out.toByteArray();
    }catch(Exception e){
      System.out.println("Error while encoding PKCS7 content");
      e.printStackTrace();
    }
    
    return null;  
  }  

  /**
   * Recipients are matched on certificate serial number alone, and the method returns null when
   * none matches. Every recipient entry is cast to KeyTransRecipientInformation, so the envelope
   * may hold only key-transport recipients.
   */
  public static byte[] decrypt(byte[] data, X509Certificate certif, PrivateKey recipientPrivateKey) throws CMSException, NoSuchProviderException {

    KeyTransRecipientInformation rinfo = null;
    CMSEnvelopedData ced = new CMSEnvelopedData(data);
    Collection recipients = ced.getRecipientInfos().getRecipients();

    // find the recipient entry matching the certificate's serial number
    for (Iterator itRecip = recipients.iterator(); itRecip.hasNext();) {
      KeyTransRecipientInformation tmp = (KeyTransRecipientInformation) itRecip.next();
      if (((KeyTransRecipientId) tmp.getRID()).getSerialNumber().equals(certif.getSerialNumber())) {
        rinfo = tmp;
        break;
      }
    }
    if (null == rinfo) {
      return null;
    }
    // The private key unwraps the content key, which then decrypts the enveloped content.
    return rinfo.getContent(new AESKeyTransEnvelopedRecipient(recipientPrivateKey).setProvider(SECURITY_PROVIDER));
  }

  /**
   * Produces DER signed data that embeds both the content and the sender certificate, so unsign
   * can verify and recover it without outside input.
   */
  public static byte[] signWithAttachedContent(
      byte[] data,
      String digestAlgorithm,
      X509Certificate senderCertificate,
      PrivateKey senderPrivateKey)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException, CertStoreException, CMSException, IOException, CertificateEncodingException, OperatorCreationException {

    CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
    // signature name for the digest OID with RSA, e.g. SHA1WITHRSA for DIGEST_ALGO_SHA1
    String signatureAlgorithm = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(
        new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgorithm)), new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption));
    signGen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(SECURITY_PROVIDER).build(signatureAlgorithm, senderPrivateKey, senderCertificate));

    ArrayList certList = new ArrayList();
    certList.add(new JcaX509CertificateHolder(senderCertificate));
    CollectionStore certs = new CollectionStore(certList);
    signGen.addCertificates(certs);

    CMSTypedData content = new CMSProcessableByteArray(data);
    // Passing true encapsulates the content inside the signed structure instead of producing a
    // detached signature.
    CMSSignedData signedData = signGen.generate(content, true);

    return signedData.getEncoded();
  }
  
  /**
   * Each signer is verified against the matching certificate embedded in the message. A missing
   * certificate, a failed verification or a verifier setup error raises CMSException. If the
   * message has no signer infos, the loop does not run and the content is returned directly.
   */
  public static byte[] unsign(byte[] data) throws CMSException {
    CMSSignedData signature = new CMSSignedData(data);
    Store certs = signature.getCertificates();
    for (Iterator itSigners = signature.getSignerInfos().getSigners().iterator(); itSigners.hasNext();) {
      SignerInformation signer = (SignerInformation) itSigners.next();
      Iterator itCerts = certs.getMatches(signer.getSID()).iterator();
      if (!itCerts.hasNext()) {
        throw new CMSException("no certificate found for signer");
      }
      X509CertificateHolder certificate = (X509CertificateHolder) itCerts.next();
      try {
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SECURITY_PROVIDER).build(certificate))) {
          throw new CMSException("signature verification failed");
        }
      } catch (OperatorCreationException e) {
        throw new CMSException("unable to create signature verifier: " + e.getMessage(), e);
      } catch (CertificateException e) {
        throw new CMSException("invalid signer certificate: " + e.getMessage(), e);
      }
    }
    CMSProcessable sc = signature.getSignedContent();
    // The cast holds for attached byte content, as produced by signWithAttachedContent.
    return (byte[]) sc.getContent();
  }
}
