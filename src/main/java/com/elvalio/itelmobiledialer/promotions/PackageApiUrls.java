/*
 * Builds the package API endpoint once, at class load, by appending the JSP path to the billing
 * URL from the STUN info.
 */
package com.elvalio.itelmobiledialer.promotions;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class PackageApiUrls {
    public static final String packageApiUrl = SIPProvider.getStunInfo().billingUrl.toString() + "api/packageApi.jsp";
}
