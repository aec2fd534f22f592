/*
 * Constants for requesting a license from a remote SOAP service, naming the request parameters and
 * the keys under which express license checks are stored; as interface fields they are implicitly
 * public, static and final.
 */
package de.evbenia.license.service;

/**
 * This class holds the constants used for the access to the license service.
 */
public interface ILicenseConstants {

	final static String SERVICE_URL = "http://license.vendor.example/Licenses.jcmr";
	final static String SERVICE_METHOD = "getLicense";
	final static String SOAP_ELEMENT_NAME = "RequestOrderKey";

	final static String L_REQUEST_ORDER = "order";
	final static String L_REQUEST_AUTH = "auth";
	final static String L_REQUEST_VALUE = "value";

	final static String EXPRESS_LICENSE_CHAPTER = "expressLicense";
	final static String EXPRESS_SIZECHECK_REMEMBER_KEY = "sizeCheck";
	final static String EXPRESS_LICENSE_KEY = "lastChecked";
	final static int LICENSE_CHECK_INTERVALL = 30;
}
