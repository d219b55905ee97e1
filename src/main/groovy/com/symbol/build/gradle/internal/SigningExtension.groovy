/*
 * Named signing settings: certificate, private key, output file name, and a second key pair that
 * defaults to empty strings.
 */
package com.symbol.build.gradle.internal

public class SigningExtension {
    String name
    String certificate
    String privatekey
	String outputFileName = ""
	
	def extraSigningKey = [certificate: '', privatekey: '']

    public SigningExtension(final String name) {
        this.name = name
    }
}
