/*
 * Stand-in for the platform signing tool signapk.jar, which no registry serves. Built by the
 * project's Maven build into target/symbol-gradle-plugins-1.0-signapk.jar.
 *
 * java -jar signapk.jar [-w] certificate.x509.pem privatekey.pk8 input output
 *
 * Signs input into output with the JDK's JarSigner, using the X.509 (PEM) certificate and the
 * PKCS#8 (DER) RSA private key. -w, the real tool's whole-file signing of OS update zips, is
 * accepted; this stand-in writes the same JAR signature either way.
 */
import java.security.KeyFactory
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner

List<String> params = args.toList()
if (params && params[0] == '-w') {
    params = params.drop(1)
}
if (params.size() != 4) {
    System.err.println('usage: java -jar signapk.jar [-w] certificate.x509.pem privatekey.pk8 input output')
    System.exit(2)
}
def (certificate, privateKey, input, output) = params

def certificates = CertificateFactory.getInstance('X.509')
def certPath = new File(certificate).withInputStream { certificates.generateCertPath(certificates.generateCertificates(it).toList()) }
def key = KeyFactory.getInstance('RSA').generatePrivate(new PKCS8EncodedKeySpec(new File(privateKey).bytes))

def signer = new JarSigner.Builder(key, certPath).build()
new ZipFile(input).withCloseable { zip ->
    new File(output).withOutputStream { signer.sign(zip, it) }
}
