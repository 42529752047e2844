/*
 * Holds the string keys for a domain, its resolve time and a DNS performance action.
 */
package com.belbefen.poseidon.utils;

public class Constants {
    public static final String EXTRA_DNS_DOMAIN = "domain";
    public static final String EXTRA_DNS_RESOLVE_TIME = "resolve_time";
    public static final String EXTRA_DNS_PERFORMANCE_ACTION = "dns_performance";
}
